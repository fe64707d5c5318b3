/*
 * Finishes the CSV export. On the network thread it writes the body, or an empty file when there
 * is none, to channel_data.csv, replacing the previous export. It then hides the loading indicator
 * on the UI thread and opens the share chooser.
 */
package com.solvovio.thingspeak.UI

import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.core.content.FileProvider
import com.solvovio.thingspeak.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes the feeds CSV it receives to the app's Documents folder and offers it through the share
 * chooser.
 */
class ExportDataCallback(private val activity: MainActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { activity.tellUser(R.string.network_error) }
    }

    override fun onResponse(call: Call, response: Response) {
        val csv = response.body()?.string() ?: ""
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "channel_data.csv")
        val fileOutputStream = FileOutputStream(file.absolutePath)
        fileOutputStream.write(csv.toByteArray())
        fileOutputStream.close()

        activity.runOnUiThread {
            activity.spinKitView.visibility = View.GONE
            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("text/csv")
            // The read grant lets the app picked in the chooser open the content URI.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The authority must match the app's declared FileProvider, and its paths must cover
            // this folder, or getUriForFile throws IllegalArgumentException.
            val fileUri = FileProvider.getUriForFile(activity, "com.solvovio.thingspeak.provider", file)
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            activity.startActivity(Intent.createChooser(intent, "Share Data"))
        }
    }
}

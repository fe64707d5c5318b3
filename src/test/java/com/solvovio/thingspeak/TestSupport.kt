/*
 * Shared main-screen steps that find the list, its rows and the field views, and that drive the
 * add-channel dialog, settling the main looper or Host before returning so callers see the result.
 */
package com.solvovio.thingspeak

import android.app.Dialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvovio.thingspeak.UI.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import standin.Host

/** Steps a user takes on the main screen, shared by the tests. */
object TestSupport {
    /**
     * Path, relative to the module directory, of the channel data that each Host is built from.
     */
    const val DATA = "src/test/resources/channels.tsv"

    fun list(activity: MainActivity): RecyclerView = activity.findViewById(R.id.recyclerView)

    fun row(activity: MainActivity, position: Int): android.view.ViewGroup {
        // Runs 100 ms of main looper work so pending adapter changes are laid out before the
        // holder lookup; the !! fails if the position has no laid-out holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list(activity).findViewHolderForAdapterPosition(position)!!.itemView as android.view.ViewGroup
    }

    fun rowText(activity: MainActivity, position: Int) = row(activity, position).findViewById<TextView>(R.id.itemText)

    fun tapRow(activity: MainActivity, position: Int) {
        row(activity, position).performClick()
        Host.idle()
    }

    /** Taps "add channel", fills the dialog and adds; returns the dialog. */
    fun addChannel(activity: MainActivity, id: String, key: String): Dialog {
        // The add-channel row is second from the end: row 0 of two with no channels, row 1 of
        // three with one.
        tapRow(activity, list(activity).adapter!!.itemCount - 2)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etChannelId).setText(id)
        dialog.findViewById<EditText>(R.id.etApiKey).setText(key)
        dialog.findViewById<Button>(R.id.btnAdd).performClick()
        return dialog
    }

    /** Adds a channel the server knows and waits until it is listed. */
    fun addKnownChannel(activity: MainActivity, id: String, key: String) {
        val rows = list(activity).adapter!!.itemCount
        addChannel(activity, id, key)
        // Suits only ids and keys the server accepts, since a refused add never grows the list.
        Host.waitFor { list(activity).adapter!!.itemCount == rows + 1 }
    }

    fun field(activity: MainActivity, layoutId: Int, viewId: Int): TextView =
            activity.findViewById<android.view.View>(layoutId).findViewById(viewId)
}

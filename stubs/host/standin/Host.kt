// The host's part of a run under Robolectric (what a device and its launcher would provide): it
// starts the channel/ad server stand-in, points the app's server address and ad feeds at it,
// describes the alarm sound to the media player, launches activities, waits for the app's network
// callbacks, and prints or saves what a screen shows.
package standin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solvovio.thingspeak.UI.MainActivity
import com.solvovio.thingspeak.Widget.ThinkSpeakWidget
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths

class Host(dataFile: String = "stubs/server/sample-data.tsv") {
    val server = ChannelServer()
    val base: String

    init {
        server.load(Paths.get(dataFile))
        base = server.start(0)
        MainActivity.serverURL = base
        ThinkSpeakWidget.adURL = "$base/ads/widget"
        ThinkSpeakWidget.adArray = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // each run is a fresh device: FileProvider keeps the previous run's folders in a static cache
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
        // ... and LocalBroadcastManager keeps the previous run's receivers in its static instance
        val broadcasts = LocalBroadcastManager::class.java.getDeclaredField("mInstance")
        broadcasts.isAccessible = true
        broadcasts.set(null, null)
    }

    /** Builds the main screen, points its ad feed at the stand-in, and lays it out. */
    fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.get().adURL = "$base/ads/main"
        controller.setup()
        idle()
        return controller
    }

    fun stop() = server.stop()

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until cond holds (the app's callbacks post to it from OkHttp's threads). */
        fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                idle()
                if (cond()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
                Thread.sleep(20)
            }
        }

        /** The text of every shown TextView (buttons included), one per line, in layout order. */
        fun screenText(view: View): String {
            if (view.visibility != View.VISIBLE) return ""
            if (view is TextView) return if (view.text.isNullOrEmpty()) "" else view.text.toString() + "\n"
            if (view !is ViewGroup) return ""
            val sb = StringBuilder()
            for (i in 0 until view.childCount) sb.append(screenText(view.getChildAt(i)))
            return sb.toString()
        }

        fun savePng(view: View, file: File, width: Int = 720, height: Int = 1280) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

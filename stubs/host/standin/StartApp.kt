// Starts the app as its host does: the stand-in server with the sample data, then the launcher
// activity (UI.MainActivity) under Robolectric. The user's first steps are taken as a user would:
// the sample channels are added through the "add channel" row, then the first is selected. It
// prints what the screen shows and saves target/screen.png. Run: mvn test -Dtest=StartApp
package standin

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.solvovio.thingspeak.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        val activity = host.launchMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        for ((id, key) in listOf("1001" to "READKEY1001", "1002" to "READKEY1002")) {
            val rows = list.adapter!!.itemCount
            list.findViewHolderForAdapterPosition(rows - 2)!!.itemView.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.etChannelId).setText(id)
            dialog.findViewById<EditText>(R.id.etApiKey).setText(key)
            dialog.findViewById<Button>(R.id.btnAdd).performClick()
            Host.waitFor { list.adapter!!.itemCount == rows + 1 }
        }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.idle()
        val root = activity.window.decorView
        println("=== main screen ===\n" + Host.screenText(root))
        Host.savePng(root, File("target/screen.png"))
        println("saved target/screen.png")
        host.stop()
    }
}

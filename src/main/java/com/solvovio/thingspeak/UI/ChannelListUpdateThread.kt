package com.solvovio.thingspeak.UI

import android.util.Log
import android.view.View

class ChannelListUpdateThread(private val activity: MainActivity) : Thread() {
    override fun run() {
        try {
            sleep(2000) // wait 2 seconds before updating the UI
        } catch (exception: InterruptedException) {
            // interruption is ignored
        }

        // after 2 seconds the GUI needs updating, thus runOnUiThread
        activity.runOnUiThread {
            // An interrupt cuts the wait short, but the loading indicator is still hidden.
            activity.spinKitView.visibility = View.GONE
            Log.d("MainActivity", "UI Thread")
        }
    }
}

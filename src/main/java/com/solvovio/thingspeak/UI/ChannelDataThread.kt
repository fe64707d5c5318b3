package com.solvovio.thingspeak.UI

/**
 * An interrupt only shortens the wait, and the UI update still runs.
 */
class ChannelDataThread(val activity: MainActivity) : Thread() {
    override fun run() {
        try {
            sleep(2000) // wait 2 seconds before updating the UI
        } catch (exception: InterruptedException) {
            // interruption is ignored
        }

        // after 2 seconds the GUI needs updating, thus runOnUiThread
        activity.runOnUiThread(ChannelDataThreadRunnable(this))
    }
}

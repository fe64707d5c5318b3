package com.solvovio.thingspeak.UI

import android.view.View

/**
 * Runs on the UI thread once ChannelDataThread's wait is over and hides the loading indicator.
 */
class ChannelDataThreadRunnable(private val thread: ChannelDataThread) : Runnable {
    override fun run() {
        thread.activity.spinKitView.visibility = View.GONE
    }
}

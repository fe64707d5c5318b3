package com.solvovio.thingspeak.UI

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class JobResultReceiver(private val activity:MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast received triggers a refresh, and nothing in the intent is read.
        Log.d("Activity", "received JobIntent Service Result======")
        // the service delivered a result, so refresh the channel list on the GUI thread
        activity.runOnUiThread {
            activity.updateChannelList()
        }
    }
}

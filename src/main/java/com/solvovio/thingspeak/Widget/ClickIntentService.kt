/*
 * Background handler for widget clicks. An intent whose action equals ACTION_CLICK opens
 * ChannelSelectPopupActivity; other actions and null intents start nothing.
 */
package com.solvovio.thingspeak.Widget

import android.app.IntentService
import android.content.Intent
import android.util.Log

class ClickIntentService : IntentService("ClickIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            Log.d("ClickIntentService","onHandleIntent")
            if (ACTION_CLICK == action) {
                handleClick()
            }
        }
    }

    private fun handleClick() {
        val popupIntent = Intent(this, ChannelSelectPopupActivity::class.java)
        // NEW_TASK is needed because a service context has no task to start an activity in.
        popupIntent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(popupIntent)
    }

    companion object {

        val ACTION_CLICK = "com.solvovio.thingspeak.showpopupdialog"
    }
}

/*
 * Each timer run moves MainActivity's shared ad index to the next entry of its ad array and shows
 * that entry's ntt_sj text, on the UI thread.
 */
package com.solvovio.thingspeak.UI

import java.util.TimerTask

internal class AdvertiseTimerTask(private val activity: MainActivity) :
    TimerTask() {
    override fun run() {
        // cycle through the advertisement entries and show the current one
        activity.runOnUiThread {
            if (activity.adArray != null && activity.adArray!!.length() > 0) {
                // With three entries, index 2 becomes 3, passes the last index 2, and wraps to 0.
                activity.adIndex++
                if (activity.adIndex > activity.adArray!!.length() - 1) activity.adIndex = 0
                val jsonObject = activity.adArray?.getJSONObject(activity.adIndex)
                if (jsonObject != null && jsonObject["ntt_sj"] != null) activity.tvAdvertise!!.text =
                    jsonObject.getString("ntt_sj")
            }
        }
    }
}

package com.solvovio.thingspeak

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.UI.GetChannelDataCallback
import com.solvovio.thingspeak.UI.MainActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The background update: each firing fetches the latest feed of every stored channel, stores its
 * values and time, and then sends the local "data_changed" broadcast that the main screen and the
 * widgets refresh on.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        val dbManager = DBManager(appContext)
        val channels = dbManager.queryAll()
        dbManager.closeDB()

        val pendingResult = goAsync()
        // one share per channel, and one for this loop, so the broadcast goes out once all are in
        val remaining = AtomicInteger(channels.size + 1)
        val done = {
            if (remaining.decrementAndGet() <= 0) {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent("data_changed"))
                pendingResult?.finish()
            }
        }
        for (channel in channels) {
            val request = Request.Builder()
                    .url(MainActivity.serverURL + "/channels/" + channel.id + "/feeds.json?results=1&api_key=" + channel.api_key)
                    .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    done()
                }

                override fun onResponse(call: Call, response: Response) {
                    GetChannelDataCallback.store(appContext, channel.id!!, channel.api_key, response.body()?.string())
                    done()
                }
            })
        }
        done()
    }

    companion object {
        private val client = OkHttpClient()

        /**
         * Arms (or, with enable false, cancels) the repeating update at the saved interval,
         * updateMin minutes and updateSec seconds (5:00 unless set). It fires once right away.
         */
        fun setAlarm(enable: Boolean, context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(context, 0,
                    Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            if (!enable) {
                alarmManager.cancel(pendingIntent)
                return
            }
            val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val interval = (prefs.getInt("updateMin", 5) * 60L + prefs.getInt("updateSec", 0)) * 1000L
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent)
        }
    }
}

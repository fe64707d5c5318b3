/*
 * Renders one stored channel's eight-field readings into a home-screen widget, colours any field
 * outside its alarm range, and drives a six-state alarm button. onUpdate and the main-layout tap
 * both reach updateAppWidget, which renders through updateFieldData and registers a per-widget
 * local receiver so each later "data_changed" broadcast renders again. updateFieldData reads all
 * channels from DBManager, wires every button to a broadcast back to this provider, and appends ad
 * rows taken from a single shared fetch. onReceive turns those broadcasts into activity launches,
 * full refreshes or alarm-mode changes. All state is shared through the companion: the
 * package-named preference file (alarmType, isOverFlow, per-widget channel, preset and ad index),
 * the MediaPlayer, the Vibrator and the receiver map.
 */
package com.solvovio.thingspeak.Widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solvovio.thingspeak.AlarmReceiver
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R
import com.solvovio.thingspeak.UI.MainActivity

import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class ThinkSpeakWidget : AppWidgetProvider() {

    /**
     * Re-arms the AlarmReceiver alarm, then renders each id. widgetCount is the id's position in
     * appWidgetIds (0, 1, 2…) and becomes that widget's default ad index in showAdRows, so widgets
     * placed together start on different ads.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        var widgetCount = 0
        Log.d("Widget", "===onUpdate===")
        //setting alarm
        AlarmReceiver.setAlarm(true, context)

        for (appWidgetId in appWidgetIds) {
            Log.d("Widget id",appWidgetId.toString())
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetCount)
            widgetCount++
        }

    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            ThinkSpeakWidgetConfigureActivity.deleteTitlePref(context, appWidgetId)
        }
        // The player is shared by every widget, so deleting one widget releases it for all;
        // playAlarm creates a new one on its next call because mp is set to null.
        mp?.release()
        mp = null
        for (appWidgetId in appWidgetIds) {
            // remove returns the receiver that updateAppWidget stored for that id, if any, so only
            // receivers that were actually registered get unregistered.
            receivers.remove(appWidgetId)?.let { LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(it) }
        }
    }

    /**
     * Runs when the first widget is placed. playAlarm creates both objects lazily too, so they
     * exist even in a process where this never ran.
     */
    override fun onEnabled(context: Context) {
        vibratorService = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        mp = MediaPlayer.create(context.applicationContext, R.raw.alarm)
    }

    override fun onDisabled(context: Context) {

    }

    /**
     * Dispatches the click broadcasts built in updateFieldData and showAdRows by action. Every
     * action, matched or not, finally reaches super.onReceive, which routes the standard widget
     * broadcasts to onUpdate, onDeleted and onEnabled.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        // Opens the channel picker. Missing extras default to INVALID_APPWIDGET_ID and -1.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
        // rather than from an activity.
        if (intent.action == SHOW_POPUP_DIALOG_ACTION) {
            val widgetID = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID)
            val selectedChannel = intent.getIntExtra("selectedChannel", -1)
            Log.d("widget_onReceive",widgetID.toString())
            val i = Intent(context, ChannelSelectPopupActivity::class.java)
            i.putExtra("widgetID", widgetID)
            i.putExtra("selectedChannel", selectedChannel)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)

        } else if (intent.action == SHOW_WIDGET_FIELD_SETTINGS) {
            val widgetID = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID)
            val selectedChannel = intent.getIntExtra("selectedChannel", -1)
            Log.d("widget_onReceive",widgetID.toString())
            val i = Intent(context, WidgetFieldSettingsActivity::class.java)
            i.putExtra("widgetID", widgetID)
            i.putExtra("selectedChannel", selectedChannel)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)
        } else if (intent.action == SHOW_GRAPH_ACTION) {
            val selectedChannel = intent.getIntExtra("selectedChannel", -1)
            val i = Intent(context, MainActivity::class.java)
            i.putExtra("showGraph", 1)
            i.putExtra("selectedChannel", selectedChannel)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)

        } else if (intent.action == SHOW_AD_ACTION) {
            val widgetId = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID)
            var ad_url = intent.getStringExtra("ad_url")
            Log.d("jADURL_$widgetId",ad_url)
            if(ad_url != null ) {
                ad_url = URLDecoder.decode(ad_url, "UTF-8")
                if (!ad_url.startsWith("http://") && !ad_url.startsWith("https://"))
                    ad_url = "http://" + ad_url
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(ad_url)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
        } else if (intent.action == SHOW_AD_ACTION1) {
            val widgetId = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID)
            var ad_url = intent.getStringExtra("ad_url")
            Log.d("jADURL1_$widgetId",ad_url)
            if(ad_url != null ) {
                ad_url = URLDecoder.decode(ad_url, "UTF-8")
                if (!ad_url.startsWith("http://") && !ad_url.startsWith("https://"))
                    ad_url = "http://$ad_url"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(ad_url)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
        } else if (intent.action == UPDATE_FIELD_ACTION) {
            Log.d("Widget onReceive", "mainLayout click")
            AlarmReceiver.setAlarm(true, context)
            val widgetCount = 0
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, ThinkSpeakWidget::class.java))
            for (appWidgetId in ids) {
                updateAppWidget(context, appWidgetManager, appWidgetId, widgetCount)
            }

        } else if (intent.action == CHANGE_ALARM_ACTION) {
            var alarmType = prefs.getInt("alarmType", 0)
            val editor = prefs.edit()
            Log.d("onReceive alarmType", alarmType.toString())
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A new local player, separate from the companion's mp; the pause calls below act on
            // this player, not on a looping alarm.
            val mp = MediaPlayer.create(context, R.raw.alarm)

            if (alarmType == 0) {
                alarmType = 10
                editor.putInt("alarmType", alarmType)
                //vibrate
                v.vibrate(300)
                if (mp.isPlaying)
                    mp.pause()
            } else if (alarmType == 1) {
                editor.putInt("alarmType", 11)
            } else if (alarmType == 10) {
                editor.putInt("alarmType", 20)
                //mute
                if (mp.isPlaying)
                    mp.pause()
            } else if (alarmType == 11) {
                editor.putInt("alarmType", 21)
            } else if (alarmType == 20) {
                editor.putInt("alarmType", 0)
                //play sound
                mp.isLooping = false
                // Switching from mute back to sound plays the tone once on the local player as
                // feedback.
                mp.start()
            } else if (alarmType == 21) {
                editor.putInt("alarmType", 1)
            }
            // Committed synchronously so updateAlarmButton and playAlarm below read the new
            // alarmType.
            editor.commit()

            // A fresh inflation of the widget layout on which only the alarm icon is set, then
            // pushed to every placed widget.
            val remoteViews = RemoteViews(context.packageName, R.layout.think_speak_widget)
            updateAlarmButton(remoteViews, context)
            // Applies the new mode to the shared player and vibrator, using the isOverFlow value
            // stored by the last render.
            playAlarm(context)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, ThinkSpeakWidget::class.java))
            for (appWidgetId in ids) {
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }

        }
        super.onReceive(context, intent)
    }

    companion object {
        /**
         * Each widget's receiver from updateAppWidget listens for this action through
         * LocalBroadcastManager and re-renders on it.
         */
        val dataChangedFilter = IntentFilter("data_changed")
        /**
         * Entries from the last successful ad fetch. Once it is non-empty, showAD reuses it for
         * the life of the process and does not fetch again.
         */
        var adArray: JSONArray? = null

        private var vibratorService: Vibrator? = null
        /**
         * Shared alarm player: playAlarm loops it on sound overflow and pauses it otherwise.
         */
        private var mp: MediaPlayer? = null
        // the "data_changed" receiver of each placed widget, replaced on every update
        private val receivers = HashMap<Int, BroadcastReceiver>()

        /**
         * Assigned in updateFieldData and updateAlarmButton. showAdRows and setAlarmRed read it
         * without assigning it, so one of those two must run first; updateFieldData always assigns
         * it before calling them.
         */
        private lateinit var prefs: SharedPreferences

        /**
         * Action strings for PendingIntents aimed back at this provider; onReceive compares
         * against them.
         */
        private var SHOW_POPUP_DIALOG_ACTION = "com.solvovio.thingspeak.showpopupdialog"
        private var SHOW_GRAPH_ACTION = "com.solvovio.thingspeak.showgraph"
        private var SHOW_AD_ACTION = "com.solvovio.thingspeak.showAd"
        private var SHOW_AD_ACTION1 = "com.solvovio.thingspeak.showAd1"
        private var SHOW_WIDGET_FIELD_SETTINGS = "com.solvovio.thingspeak.widgetfieldsettings"
        private var UPDATE_FIELD_ACTION = "com.solvovio.thingspeak.updatefield"
        private var CHANGE_ALARM_ACTION = "com.solvovio.thingspeak.changealarm"

        /**
         * The response is either JSON holding result_code and result_data, or the quoted text
         * "-1".
         */
        var adURL = "http://widget-ads.example/com/api/?chk_id=thinkspeak"

        /**
         * Renders once now, then replaces the widget's "data_changed" receiver. put returns the
         * previous receiver, which is unregistered, so each id keeps at most one registration. The
         * application context is used so the registration is not tied to the short-lived receiver
         * context.
         */
        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                                     appWidgetId: Int, widgetCount: Int) {
            updateFieldData(context, appWidgetManager, appWidgetId, widgetCount)

            val broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Log.d("Widget received timer", appWidgetId.toString())
                    // The closure reuses the appWidgetManager and widgetCount captured by the
                    // update that registered it.
                    updateFieldData(context, appWidgetManager, appWidgetId, widgetCount)
                }
            }

            val localBroadcastManager = LocalBroadcastManager.getInstance(context.applicationContext)
            receivers.put(appWidgetId, broadcastReceiver)?.let { localBroadcastManager.unregisterReceiver(it) }
            localBroadcastManager.registerReceiver(broadcastReceiver, dataChangedFilter)

            Log.d("widget", "updated")
        }

        /**
         * fieldCount is the number of preset fields shown. A multiple of 3 adds no ad row;
         * remainder 2 adds one and remainder 1 adds two (see showAdRows). The default 8 fields
         * give 8 % 3 = 2, so one ad; 7 fields give two.
         */
        fun showAD(fieldCount: Int, rview: RemoteViews, ctx: Context, widgetId: Int, widgetCount: Int) {
            if (fieldCount % 3 == 0)
                return

            // Ads already loaded are added synchronously, so they are in rview before
            // updateFieldData pushes it.
            if (adArray != null && adArray!!.length() > 0) {
                showAdRows(fieldCount, rview, ctx, widgetId, widgetCount)
                Log.d("showAdRows", "Only" + widgetId)
                return
            }

            // Otherwise the fetch is asynchronous, and the callback adds rows to rview after
            // updateFieldData has already pushed it. They appear once rview is pushed again, for
            // example by the delayed push updateFieldData schedules for 1500 ms later.
            val okHttpClient = OkHttpClient()
            val request = Request.Builder()
                    .url(adURL)
                    .build()

            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On failure adArray stays null, so the next render fetches again.
                    e.printStackTrace()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body()?.string()
                    println(responseData)

                    // Compared as raw text, quotes included. A malformed body or a nonzero
                    // result_code leaves adArray as it was.
                    if (responseData != "\"-1\"")
                        try {
                            val resultObj = JSONObject(responseData)
                            val rCode = resultObj.getInt("result_code")

                            if (rCode == 0) {
                                adArray = resultObj.getJSONArray("result_data")
                                if (adArray != null)
                                    showAdRows(fieldCount, rview, ctx, widgetId, widgetCount)
                            }
                        } catch (e: JSONException) {

                        }

                }
            })

        }

        /**
         * Reads the widget's stored index (defaulting to widgetCount), advances it by one and
         * wraps past the end, so each render shows the next ad. With 3 entries and a stored 2, the
         * index becomes 3 and wraps to 0; a fresh widget at position 0 starts on entry 1.
         */
        fun showAdRows(fieldCount: Int, rview: RemoteViews, ctx: Context, widgetId: Int, widgetCount: Int) {
            var adIndex = prefs.getInt("ad_index" + widgetId, widgetCount)
            adIndex++

            if (adIndex > adArray?.length()!! - 1)
                adIndex = 0

            var firstAdUrl = ""

            val adEntry = adArray?.getJSONObject(adIndex)

            if (adEntry?.get("ntt_sj") != null) {
                val widget_ad_view = RemoteViews(ctx.packageName, R.layout.layout_widget_ad)
                rview.addView(R.id.mainLayout, widget_ad_view)
                val adText = adEntry.getString("ntt_sj")
                widget_ad_view.setTextViewText(R.id.tvAd, adText)

                var adUrl = adEntry.getString("ntcr_url")
                adUrl = URLDecoder.decode(adUrl, "UTF-8")
                if (!adUrl.startsWith("http://") && !adUrl.startsWith("https://"))
                    adUrl = "http://$adUrl"

                val intent = Intent(ctx, ThinkSpeakWidget::class.java)
                intent.putExtra("widgetID", widgetId)
                intent.putExtra("ad_url", adUrl)
                intent.action = SHOW_AD_ACTION
                // Request code widgetId keeps each widget's first-ad PendingIntent separate under
                // FLAG_UPDATE_CURRENT; the second ad uses widgetId * 2 and a different action, so
                // the two never replace each other.
                widget_ad_view.setOnClickPendingIntent(R.id.tvAd, PendingIntent.getBroadcast(ctx, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                firstAdUrl = adUrl
            }

            Log.d("showAdRows$widgetId", firstAdUrl)

            // Only remainder 1 (e.g. 4 or 7 fields) gets a second row.
            if (fieldCount % 3 == 1) {
                // second ad uses the following entry; the stored index stays at the first one
                var nextAdIndex = adIndex + 1
                // With 3 entries and adIndex 2, nextAdIndex 3 wraps to 0.
                if (nextAdIndex > adArray?.length()!! - 1)
                    nextAdIndex = 0

                val nextAdEntry = adArray?.getJSONObject(nextAdIndex)
                if (nextAdEntry?.get("ntt_sj") != null) {
                    val widget_ad_view = RemoteViews(ctx.packageName, R.layout.layout_widget_ad)
                    rview.addView(R.id.mainLayout, widget_ad_view)

                    val adText = nextAdEntry.getString("ntt_sj")
                    widget_ad_view.setTextViewText(R.id.tvAd, adText)

                    var adUrl = nextAdEntry.getString("ntcr_url")

                    adUrl = URLDecoder.decode(adUrl, "UTF-8")
                    if (!adUrl.startsWith("http://") && !adUrl.startsWith("https://"))
                        adUrl = "http://$adUrl"

                    val intent = Intent(ctx, ThinkSpeakWidget::class.java)
                    intent.putExtra("widgetID", widgetId)
                    intent.putExtra("ad_url", adUrl)
                    intent.action = SHOW_AD_ACTION1
                    widget_ad_view.setOnClickPendingIntent(R.id.tvAd, PendingIntent.getBroadcast(ctx, widgetId * 2, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                }

            }
            // Stores the first ad's index, so with two rows the next render's first ad is this
            // render's second.
            val editor = prefs.edit()
            editor.putInt("ad_index" + widgetId, adIndex)
            editor.commit()

        }

        /**
         * Picks the channel position from the preference keyed by the widget id, then the global
         * "selectedIndex", then 0. It scans every channel for overflow, wires the buttons,
         * schedules a delayed push, and fills the field rows only when that position exists.
         */
        fun updateFieldData(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetCount: Int) {
            val rview = RemoteViews(context.packageName, R.layout.think_speak_widget)
            prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = prefs.edit()

            // The value is a position in db.queryAll() order, matching channelIndex below, not a
            // database key.
            var selectedAppChannel = prefs.getInt(appWidgetId.toString(), -1)
            Log.d("prefs_appWidgetId",selectedAppChannel.toString())

            if (selectedAppChannel == -1)
                selectedAppChannel = prefs.getInt("selectedIndex", 0)

            Log.d("selectedIndex" + appWidgetId, selectedAppChannel.toString())

            val db = DBManager(context)

            val channels = ArrayList<Channel>()

            var isOverFlow = 0

            var channelIndex = 0

            for (myChannel in db.queryAll()) {
                val value = arrayOf(myChannel.value1, myChannel.value2, myChannel.value3, myChannel.value4, myChannel.value5, myChannel.value6, myChannel.value7, myChannel.value8)
                val alarmMin = arrayOf(myChannel.alarmMin1, myChannel.alarmMin2, myChannel.alarmMin3, myChannel.alarmMin4, myChannel.alarmMin5, myChannel.alarmMin6, myChannel.alarmMin7, myChannel.alarmMin8)
                val alarmMax = arrayOf(myChannel.alarmMax1, myChannel.alarmMax2, myChannel.alarmMax3, myChannel.alarmMax4, myChannel.alarmMax5, myChannel.alarmMax6, myChannel.alarmMax7, myChannel.alarmMax8)
                val alarm = arrayOf(myChannel.alarm1, myChannel.alarm2, myChannel.alarm3, myChannel.alarm4, myChannel.alarm5, myChannel.alarm6, myChannel.alarm7, myChannel.alarm8)

                // Reset on every render so the flag reflects current values only.
                myChannel.overflow = 0

                // flag channels other than the shown one that have a field out of its alarm range
                for (a in 0..7) {
                    // `or` binds tighter than `&&`, so the range test is grouped first. A field
                    // counts only if it is out of range (value 35 with min 10 and max 30 does),
                    // the channel and field alarms are both 1, and the channel is not the one
                    // shown; the shown channel's fields are checked later as isAlarm.
                    if ((value[a] < alarmMin[a]) or (value[a] > alarmMax[a]) && (channelIndex != selectedAppChannel) && (myChannel.channelAlarm == 1) && (alarm[a] == 1)) {
                        isOverFlow = 1
                        myChannel.overflow = 1
                        // One out-of-range field is enough to flag the channel.
                        break
                    }
                }

                channels.add(myChannel)

                channelIndex++
            }

            db.closeDB()

            var intent: Intent? = null
            var pendingintent: PendingIntent? = null


            //Change Channels
            intent = Intent(context, ThinkSpeakWidget::class.java)
            intent.putExtra("widgetID", appWidgetId)
            intent.putExtra("selectedChannel", selectedAppChannel)
            intent.action = SHOW_POPUP_DIALOG_ACTION

            // The popup and field-settings intents share request code appWidgetId but have
            // different actions, so both PendingIntents stay distinct; FLAG_UPDATE_CURRENT
            // refreshes the selected-channel extra.
            pendingintent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            rview.setOnClickPendingIntent(R.id.channelName, pendingintent)

            //Field Settings
            intent = Intent(context, ThinkSpeakWidget::class.java)
            intent.putExtra("widgetID", appWidgetId)
            intent.putExtra("selectedChannel", selectedAppChannel)
            intent.action = SHOW_WIDGET_FIELD_SETTINGS

            pendingintent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            rview.setOnClickPendingIntent(R.id.btnFieldSetting, pendingintent)


            //Show Graph
            intent = Intent(context, ThinkSpeakWidget::class.java)
            intent.putExtra("showGraph", 1)
            intent.putExtra("selectedChannel", selectedAppChannel)
            intent.action = SHOW_GRAPH_ACTION

            pendingintent = PendingIntent.getBroadcast(context, appWidgetId * 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            rview.setOnClickPendingIntent(R.id.btnShowGraph, pendingintent)


            //Update Field Data from Alarm
            intent = Intent(context, ThinkSpeakWidget::class.java)
            intent.action = UPDATE_FIELD_ACTION

            // The refresh and alarm intents use request code 1 for every widget; they carry no
            // extras and differ by action.
            pendingintent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            rview.setOnClickPendingIntent(R.id.mainLayout, pendingintent)

            // Shown at once; the runnable hides it and pushes rview again 1500 ms later on the
            // main thread. Because rview is the same object, that push includes changes made after
            // this line, including late ad rows.
            rview.setViewVisibility(R.id.progressBar, View.VISIBLE)

            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    Log.d("Widget", "postDelayed")
                    rview.setViewVisibility(R.id.progressBar, View.GONE)
                    appWidgetManager.updateAppWidget(appWidgetId, rview)
                }
            }, 1500)


            //Update Alarm
            intent = Intent(context, ThinkSpeakWidget::class.java)
            intent.action = CHANGE_ALARM_ACTION

            pendingintent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            rview.setOnClickPendingIntent(R.id.btnAlarm, pendingintent)

            Log.d("widget", "channels:" + channels.size)

            // When the stored position is past the end of the list, or there are no channels,
            // nothing is pushed here and only the delayed runnable updates the widget.
            if (channels.size != 0 && selectedAppChannel <= channels.size - 1) {
                val c: Channel? = channels[selectedAppChannel]

                if (c != null) {
                    Log.d("widget", "channel data updated")

                    val fieldName = arrayOf(c.fieldName1, c.fieldName2, c.fieldName3, c.fieldName4, c.fieldName5, c.fieldName6, c.fieldName7, c.fieldName8)
                    val value = arrayOf(c.value1, c.value2, c.value3, c.value4, c.value5, c.value6, c.value7, c.value8)
                    val round = arrayOf(c.round1, c.round2, c.round3, c.round4, c.round5, c.round6, c.round7, c.round8)
                    val alarm = arrayOf(c.alarm1, c.alarm2, c.alarm3, c.alarm4, c.alarm5, c.alarm6, c.alarm7, c.alarm8)

                    val alarmMin = arrayOf(c.alarmMin1, c.alarmMin2, c.alarmMin3, c.alarmMin4, c.alarmMin5, c.alarmMin6, c.alarmMin7, c.alarmMin8)
                    val alarmMax = arrayOf(c.alarmMax1, c.alarmMax2, c.alarmMax3, c.alarmMax4, c.alarmMax5, c.alarmMax6, c.alarmMax7, c.alarmMax8)

                    rview.setTextViewText(R.id.channelName, c.name)

                    // The stored time is parsed as GMT and shown as HH:mm in the device's zone, so
                    // 13:05 GMT shows as 14:05 on a device at GMT+1.
                    if (c.updated_time.length != 0) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        val sdfTime = SimpleDateFormat("HH:mm")
                        sdf.timeZone = TimeZone.getTimeZone("GMT")

                        val createdDate = sdf.parse(c.updated_time)
                        val created_time = sdfTime.format(createdDate)

                        rview.setTextViewText(R.id.updateTime, created_time)
                    }

                    // Clears the earlier rows so repeated renders do not stack field and ad rows.
                    rview.removeAllViews(R.id.mainLayout)

                    // A dash-separated list of field indexes 0–7 in display order; the default
                    // shows all eight in order. "2-0" shows the third field and then the first.
                    val presets = prefs.getString("preset_" + appWidgetId, "0-1-2-3-4-5-6-7")
                    val presetArr = presets.split("-").toTypedArray()

                    var isAlarm = 0

                    for (i in 0..presetArr.size - 1) {
                        val cview = RemoteViews(context.packageName, R.layout.layout_widget_field)

                        rview.addView(R.id.mainLayout, cview)

                        val pos = Integer.parseInt(presetArr[i])

                        if (fieldName[pos] != null && fieldName[pos].length != 0)
                            cview.setTextViewText(R.id.fieldName, fieldName[pos])

                        if (value[pos] != null && fieldName[pos].length != 0) {
                            // round is the number of decimal places: round 2 formats 3.14159 as
                            // "3.14".
                            val setformat = "%." + round[pos] + "f"
                            val formattedValue = String.format(setformat, value[pos])
                            cview.setTextViewText(R.id.fieldValue, formattedValue)
                        }

                        // Any shown field out of range turns red and sets isAlarm.
                        if ((c.channelAlarm == 1) && (alarm[pos] == 1) && ((value[pos] < alarmMin[pos]) or (value[pos] > alarmMax[pos]))) {
                            cview.setTextColor(R.id.fieldValue, Color.RED)
                            isAlarm = 1
                        } else {
                            cview.setTextColor(R.id.fieldValue, Color.WHITE)
                        }
                    }

                    // Overflow on another channel gives a white-on-red channel name, and an alarm
                    // on this channel gives red on black. Both store isOverFlow = 1, which
                    // playAlarm reads.
                    if (isOverFlow == 1) {
                        rview.setTextColor(R.id.channelName, Color.WHITE)
                        rview.setInt(R.id.channelName, "setBackgroundColor", Color.RED)
                        setAlarmRed(1, rview, context)
                        editor.putInt("isOverFlow", 1)
                    } else if (isAlarm == 1) {
                        rview.setTextColor(R.id.channelName, Color.RED)
                        rview.setInt(R.id.channelName, "setBackgroundColor", Color.BLACK)
                        setAlarmRed(1, rview, context)
                        editor.putInt("isOverFlow", 1)
                    } else {
                        rview.setTextColor(R.id.channelName, Color.WHITE)
                        rview.setInt(R.id.channelName, "setBackgroundColor", Color.BLACK)
                        setAlarmRed(0, rview, context)
                        editor.putInt("isOverFlow", 0)
                    }

                    editor.commit()

                    Log.d("current_widget_id", appWidgetId.toString())
                    // Ad rows are appended after the field rows.
                    showAD(presetArr.size, rview, context, appWidgetId, widgetCount)

                    // Runs after the commit above, so it sees this render's isOverFlow.
                    playAlarm(context)
                }
                // Pushed immediately with the progress bar still visible; the delayed runnable
                // hides it.
                updateAlarmButton(rview, context)
                appWidgetManager.updateAppWidget(appWidgetId, rview)
            }
        }

        /**
         * Sets or clears the overflow digit of alarmType while keeping the mode: 10 becomes 11 on
         * overflow and 21 becomes 20 when it clears. Values already in the target state are left
         * unchanged.
         */
        fun setAlarmRed(isOverFlow: Int, views: RemoteViews, context: Context) {
            var alarmType: Int
            val editor = prefs.edit()

            alarmType = prefs.getInt("alarmType", 0)

            if (isOverFlow == 1) {
                if (alarmType == 0)
                //normal to overflow
                    editor.putInt("alarmType", 1)
                else if (alarmType == 10)
                //vibration to vibration_overflow
                    editor.putInt("alarmType", 11)
                else if (alarmType == 20)
                //mute to mute_overflow
                    editor.putInt("alarmType", 21)
            } else {
                if (alarmType == 1)
                //overflow to normal
                    editor.putInt("alarmType", 0)
                else if (alarmType == 11)
                //vibration_overflow to vibration
                    editor.putInt("alarmType", 10)
                else if (alarmType == 21)
                //mute_overflow to mute
                    editor.putInt("alarmType", 20)
            }
            editor.commit()

            updateAlarmButton(views, context)
        }

        /**
         * Maps each of the six alarmType values to an icon; any other value leaves the icon as it
         * was. It assigns prefs itself, so onReceive can call it before any render.
         */
        fun updateAlarmButton(views: RemoteViews, context: Context) {
            Log.d("widget", "updateAlarmButton")
            prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val alarmType = prefs.getInt("alarmType", 0)

            if (alarmType == 0)
                views.setImageViewResource(R.id.btnAlarm, R.drawable.ic_action_volume_up)
            else if (alarmType == 1)
                views.setImageViewResource(R.id.btnAlarm, R.drawable.ic_action_volume_up_red)
            else if (alarmType == 10)
                views.setImageViewResource(R.id.btnAlarm, R.drawable.ic_action_vibration)
            else if (alarmType == 11)
                views.setImageViewResource(R.id.btnAlarm, R.drawable.ic_action_vibration_red)
            else if (alarmType == 20)
                views.setImageViewResource(R.id.btnAlarm, R.drawable.ic_action_volume_off)
            else if (alarmType == 21)
                views.setImageViewResource(R.id.btnAlarm, R.drawable.ic_action_volume_off_red)
        }

        /**
         * Decision table: with isOverFlow 1, alarmType 1 loops the sound and stops vibration, 11
         * pauses the sound and vibrates for 1000 * 50 = 50,000 ms, and anything else (including
         * mute overflow 21) stops both. With isOverFlow 0, both stop. The player and vibrator are
         * created lazily if missing.
         */
        fun playAlarm(context: Context) {
            val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val isOverFlow = prefs.getInt("isOverFlow", 0)
            val alarmType = prefs.getInt("alarmType", 0)

            Log.d("playAlarm isOverFlow", isOverFlow.toString())
            Log.d("playAlarm alarmType", alarmType.toString())

            if (vibratorService == null) {
                vibratorService = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            if (mp == null) {
                mp = MediaPlayer.create(context.applicationContext, R.raw.alarm)
            }

            // A partial wake lock keeps the CPU running while the player plays.
            mp?.setWakeMode(context.applicationContext, PowerManager.PARTIAL_WAKE_LOCK)

            if (isOverFlow == 1) {
                if (alarmType == 1) {
                    //overflow ring
                    vibratorService?.cancel()
                    mp?.isLooping = true
                    mp?.start()

                } else if (alarmType == 11) {
                    //overflow vibration
                    if (mp != null && mp!!.isPlaying)
                        mp?.pause()

                    vibratorService?.vibrate((1000 * 50).toLong())

                } else {
                    //stop alarm
                    if (mp != null && mp!!.isPlaying)
                        mp?.pause()
                    vibratorService?.cancel()

                }
            } else {
                //stop alarm
                if (mp != null && mp!!.isPlaying)
                    mp?.pause()
                vibratorService?.cancel()
            }

        }
    }

}

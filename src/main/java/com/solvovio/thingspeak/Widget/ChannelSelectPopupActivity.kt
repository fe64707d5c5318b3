/*
 * Popup that picks which stored channel a widget shows, with the choice saved in the package-named
 * SharedPreferences. onCreate loads every channel from DBManager, flags the ones whose enabled
 * alarms are out of range, and passes the list to ChannelArrayAdapter for the spinner. When the
 * user selects an entry, its position is saved under the widget id, AlarmReceiver.setAlarm is
 * called and the popup closes. A "firstLoad" flag, committed at the end of onCreate, makes the
 * spinner's first automatic selection callback be skipped rather than saved.
 */
package com.solvovio.thingspeak.Widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import com.solvovio.thingspeak.AlarmReceiver
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R

class ChannelSelectPopupActivity: Activity() {
    private lateinit var dbManager: DBManager
    private var listChannel = ArrayList<Channel>()
    var channel: Channel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_select_popup)
        dbManager = DBManager(this)
        val mySpinner = findViewById<Spinner>(R.id.spinner)
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // The saved position is keyed by this id's string form, so an intent without the extra
        // stores under the invalid-id default.
        val widgetID = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID)
        // An explicit "selectedChannel" extra wins; -1 means it is absent, which falls back to the
        // stored "selectedIndex" and then to 0.
        var selectedIndex =  intent.getIntExtra("selectedChannel", -1)
        Log.d("selectedIndex"+widgetID.toString(),selectedIndex.toString())
        if(selectedIndex==-1){
            selectedIndex = prefs.getInt("selectedIndex", 0)
        }
        for(channel in dbManager.queryAll()){
            val arrayOfField = arrayOf<Float>(channel.value1,channel.value2,channel.value3,
                channel.value4,channel.value5,channel.value6,channel.value7,channel.value8)
            val arrayOfAlarmMin = arrayOf<Float>(channel.alarmMin1,channel.alarmMin2,
                channel.alarmMin3,channel.alarmMin4,channel.alarmMin5,
                channel.alarmMin6,channel.alarmMin7,channel.alarmMin8)
            val arrayOfAlarmMax = arrayOf<Float>(channel.alarmMax1,channel.alarmMax2,
                channel.alarmMax3,channel.alarmMax4,channel.alarmMax5,
                channel.alarmMax6,channel.alarmMax7,channel.alarmMax8)
            val arrayOfAlarm = arrayOf<Int>(channel.alarm1,channel.alarm2,
                channel.alarm3,channel.alarm4,channel.alarm5,
                channel.alarm6,channel.alarm7,channel.alarm8)
            // Reset before the scan so a stored value can't carry over. The flag becomes 1 only if
            // some field i in 0..7 lies strictly outside its alarmMin and alarmMax while both
            // channelAlarm and that field's alarm equal 1. E.g. value3=12, min3=0, max3=10,
            // alarm3=1, channelAlarm=1 sets it to 1 and stops the loop; value3=10 would not.
            channel.overflow=0
            for(i in 0..7){
                if((arrayOfField.get(i)<arrayOfAlarmMin.get(i)
                            || arrayOfField.get(i) >arrayOfAlarmMax.get(i))
                    && channel.channelAlarm==1 && arrayOfAlarm.get(i)==1){
                    channel.overflow = 1
                    break
                }
            }

            // Spinner positions, and so the saved index, follow the order queryAll returns.
            listChannel.add(channel)
            Log.d("channel_name", channel.name)
        }
        val myAdapter = ChannelArrayAdapter(
                this,
                R.layout.spinner_dropdown_item,
                listChannel
        )
        mySpinner.adapter = myAdapter
        mySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Menyimpan index dari spinner yang dipilih ke shared preferences
                // ini dilakukan ketika firstLoad != 1 artinya bukan loading baru dari app
                // Ini dilakukan karena setiap index pertama spinner ini akan di load secara otomatis sehingga mengabaikan perstemuan pertama
                if (prefs.getInt("firstLoad", 0) == 1) {
                    // On first load
                    val editor = prefs.edit()
                    // Consumes the automatic first selection: it only clears the flag, so the
                    // popup neither saves nor closes until the user actually picks.
                    editor.putInt("firstLoad", 0)
                    editor.commit()
                } else {
                    val editor = prefs.edit()
                    // Stores the list position, not the channel id.
                    editor.putInt(widgetID.toString(), mySpinner.selectedItemPosition)
                    editor.commit()
                    AlarmReceiver.setAlarm(true, this@ChannelSelectPopupActivity)
                    finish()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        //Mengatur posisi terakhir yang digunakan oleh user untuk Spinner ini
        if (listChannel.size > selectedIndex)
            // Skipped when the list has no such position: it is empty, or the channel was deleted.
            mySpinner.setSelection(selectedIndex)

        // Committed synchronously after setSelection. The spinner delivers its first
        // onItemSelected later, after layout, so that callback already sees firstLoad == 1.
        val editor = prefs.edit()
        editor.putInt("firstLoad", 1)
        editor.commit()
    }
}

/*
 * Copies one stored channel's per-field settings onto another. onCreate loads every stored channel
 * except the target, lists each as name(id), and a tap runs inherit. inherit reads 32 float and 33
 * int settings from the picked source and writes them to the target's row in one update. After
 * that the dialog dismisses itself and calls back the settings dialog. The column arrays and value
 * arrays are paired by index, so their orders must stay aligned.
 */
package com.solvovio.thingspeak.UI.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.os.Bundle
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R

/**
 * Lists the other stored channels; the one picked gives its alarm, rounding and graph settings and
 * its channel alarm to this dialog's channel. dialog must implement DialogCallback; it is told
 * after the copy so it can reload its rows. Set channel before show().
 */
class InheritDialog(var activity: Activity, var dialog: GraphSettingsDialog) : Dialog(activity) {
    /**
     * Read in onCreate and in inherit, so it must be set before show() for the list to exclude
     * this channel and for the update to find its row.
     */
    var channel: Channel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_inherit)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        // This connection only reads the list and is closed at once; inherit opens its own.
        val dbManager = DBManager(activity)
        // Excluding the target keeps a channel from inheriting from itself; with a single stored
        // channel the list is empty.
        val sources = dbManager.queryAll().filter { it.id != channel?.id }
        dbManager.closeDB()

        val listView = findViewById<ListView>(R.id.lvChannels)
        // Labels follow the order of sources, so the tapped position indexes sources directly.
        listView.adapter = ArrayAdapter(activity, R.layout.spinner_dropdown_item, R.id.nama_channel,
                sources.map { it.name + "(" + it.id + ")" })
        // The copy is written before the dismiss and the callback, so the settings dialog reloads
        // rows that already hold the new values.
        listView.setOnItemClickListener { _, _, position, _ ->
            inherit(sources[position])
            dismiss()
            (dialog as DialogCallback).onSettingsInherited()
        }
    }

    private fun inherit(source: Channel) {
        val dbManager = DBManager(activity)
        // Four groups of eight float columns: alarm min, alarm max, graph min and graph max, each
        // for fields 1 to 8; floats must list the source's values in exactly this order.
        val columns = arrayOf(
                dbManager.COLUMN_FIELD1_ALARM_MIN, dbManager.COLUMN_FIELD2_ALARM_MIN, dbManager.COLUMN_FIELD3_ALARM_MIN, dbManager.COLUMN_FIELD4_ALARM_MIN,
                dbManager.COLUMN_FIELD5_ALARM_MIN, dbManager.COLUMN_FIELD6_ALARM_MIN, dbManager.COLUMN_FIELD7_ALARM_MIN, dbManager.COLUMN_FIELD8_ALARM_MIN,
                dbManager.COLUMN_FIELD1_ALARM_MAX, dbManager.COLUMN_FIELD2_ALARM_MAX, dbManager.COLUMN_FIELD3_ALARM_MAX, dbManager.COLUMN_FIELD4_ALARM_MAX,
                dbManager.COLUMN_FIELD5_ALARM_MAX, dbManager.COLUMN_FIELD6_ALARM_MAX, dbManager.COLUMN_FIELD7_ALARM_MAX, dbManager.COLUMN_FIELD8_ALARM_MAX,
                dbManager.COLUMN_FIELD1_GRAPH_MIN, dbManager.COLUMN_FIELD2_GRAPH_MIN, dbManager.COLUMN_FIELD3_GRAPH_MIN, dbManager.COLUMN_FIELD4_GRAPH_MIN,
                dbManager.COLUMN_FIELD5_GRAPH_MIN, dbManager.COLUMN_FIELD6_GRAPH_MIN, dbManager.COLUMN_FIELD7_GRAPH_MIN, dbManager.COLUMN_FIELD8_GRAPH_MIN,
                dbManager.COLUMN_FIELD1_GRAPH_MAX, dbManager.COLUMN_FIELD2_GRAPH_MAX, dbManager.COLUMN_FIELD3_GRAPH_MAX, dbManager.COLUMN_FIELD4_GRAPH_MAX,
                dbManager.COLUMN_FIELD5_GRAPH_MAX, dbManager.COLUMN_FIELD6_GRAPH_MAX, dbManager.COLUMN_FIELD7_GRAPH_MAX, dbManager.COLUMN_FIELD8_GRAPH_MAX)
        val floats = arrayOf(
                source.alarmMin1, source.alarmMin2, source.alarmMin3, source.alarmMin4, source.alarmMin5, source.alarmMin6, source.alarmMin7, source.alarmMin8,
                source.alarmMax1, source.alarmMax2, source.alarmMax3, source.alarmMax4, source.alarmMax5, source.alarmMax6, source.alarmMax7, source.alarmMax8,
                source.graphMin1, source.graphMin2, source.graphMin3, source.graphMin4, source.graphMin5, source.graphMin6, source.graphMin7, source.graphMin8,
                source.graphMax1, source.graphMax2, source.graphMax3, source.graphMax4, source.graphMax5, source.graphMax6, source.graphMax7, source.graphMax8)
        // Int columns in groups of eight: alarm switch, rounding, graph visibility and graph
        // colour, followed by the channel-wide alarm, 33 in all; ints mirrors this order.
        val intColumns = arrayOf(
                dbManager.COLUMN_FIELD1_ALARM, dbManager.COLUMN_FIELD2_ALARM, dbManager.COLUMN_FIELD3_ALARM, dbManager.COLUMN_FIELD4_ALARM,
                dbManager.COLUMN_FIELD5_ALARM, dbManager.COLUMN_FIELD6_ALARM, dbManager.COLUMN_FIELD7_ALARM, dbManager.COLUMN_FIELD8_ALARM,
                dbManager.COLUMN_FIELD1_ROUND, dbManager.COLUMN_FIELD2_ROUND, dbManager.COLUMN_FIELD3_ROUND, dbManager.COLUMN_FIELD4_ROUND,
                dbManager.COLUMN_FIELD5_ROUND, dbManager.COLUMN_FIELD6_ROUND, dbManager.COLUMN_FIELD7_ROUND, dbManager.COLUMN_FIELD8_ROUND,
                dbManager.COLUMN_FIELD1_GRAPH_SHOW, dbManager.COLUMN_FIELD2_GRAPH_SHOW, dbManager.COLUMN_FIELD3_GRAPH_SHOW, dbManager.COLUMN_FIELD4_GRAPH_SHOW,
                dbManager.COLUMN_FIELD5_GRAPH_SHOW, dbManager.COLUMN_FIELD6_GRAPH_SHOW, dbManager.COLUMN_FIELD7_GRAPH_SHOW, dbManager.COLUMN_FIELD8_GRAPH_SHOW,
                dbManager.COLUMN_FIELD1_COLOR, dbManager.COLUMN_FIELD2_COLOR, dbManager.COLUMN_FIELD3_COLOR, dbManager.COLUMN_FIELD4_COLOR,
                dbManager.COLUMN_FIELD5_COLOR, dbManager.COLUMN_FIELD6_COLOR, dbManager.COLUMN_FIELD7_COLOR, dbManager.COLUMN_FIELD8_COLOR,
                dbManager.COLUMN_CHANNEL_ALARM)
        val ints = arrayOf(
                source.alarm1, source.alarm2, source.alarm3, source.alarm4, source.alarm5, source.alarm6, source.alarm7, source.alarm8,
                source.round1, source.round2, source.round3, source.round4, source.round5, source.round6, source.round7, source.round8,
                source.graphShow1, source.graphShow2, source.graphShow3, source.graphShow4, source.graphShow5, source.graphShow6, source.graphShow7, source.graphShow8,
                source.graphColor1, source.graphColor2, source.graphColor3, source.graphColor4, source.graphColor5, source.graphColor6, source.graphColor7, source.graphColor8,
                source.channelAlarm)

        // Pairs columns[i] with floats[i]; for example index 9 puts source.alarmMax2 into
        // COLUMN_FIELD2_ALARM_MAX.
        val values = ContentValues()
        for (i in columns.indices) values.put(columns[i], floats[i])
        for (i in intColumns.indices) values.put(intColumns[i], ints[i])
        // Name, field names, values, key and update time are not in these arrays, so the target
        // keeps its own; the row is matched by the channel id as a string.
        dbManager.update(values, dbManager.COLUMN_CHANNEL_ID + "=?", arrayOf(channel?.id.toString()))
        dbManager.closeDB()
    }

    interface DialogCallback {
        fun onSettingsInherited()
    }
}

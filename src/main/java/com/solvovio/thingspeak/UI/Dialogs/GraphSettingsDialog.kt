/*
 * Edits the settings of one channel in a dialog. For each of eight fields it shows graph minimum
 * and maximum, alarm bounds, an alarm flag, rounding, and the field name tinted with its graph
 * color. It also shows a refresh interval and a channel-wide alarm flag. onCreate binds the eight
 * table rows into parallel arrays indexed 0 to 7 and fills them from the channel, so the channel
 * has to be set before show(). Closing writes the views back through two DBManager updates keyed
 * on the channel id, copies the interval into SharedPreferences and notifies the host Activity.
 * Color picks and inherited settings come back through the two dialog callbacks, and sharing
 * writes the channel to a text file and sends it.
 */
package com.solvovio.thingspeak.UI.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R

import java.io.File
import java.io.FileOutputStream

import net.igenius.customcheckbox.CustomCheckBox

/**
 * The activity passed in must implement both GraphSettingsDialog.DialogCallback and
 * FieldSettingsDialog.DialogCallback. Both are reached through unchecked casts, so closing the
 * dialog throws ClassCastException if either is missing.
 */
class GraphSettingsDialog(var activity: Activity) : Dialog(activity),
        ColorSettingsDialog.DialogCallback, InheritDialog.DialogCallback {
    /**
     * Each of these arrays holds one view per field, with index 0 for row1 through index 7 for
     * row8. Every loop below relies on this order matching the column arrays and channel fields it
     * pairs with the views.
     */
    private lateinit var tvFieldNames: Array<TextView>
    private lateinit var etGraphMins: Array<EditText>
    private lateinit var etAlarmMins: Array<EditText>
    private lateinit var etGraphMaxs: Array<EditText>
    private lateinit var etAlarmMaxs: Array<EditText>
    private lateinit var checkboxAlarms : Array<CustomCheckBox>
    private lateinit var channelAlarm : CustomCheckBox
    private lateinit var etRounds : Array<EditText>
    private lateinit var updateMin : EditText
    private lateinit var updateSec : EditText

    /**
     * Index, from 0 to 7, of the row whose color dialog was opened last. onFieldColorUpdated uses
     * it to know which row and which channel field the returned color belongs to.
     */
    private var selectedFieldNum = 0
    /**
     * Read by onCreate when the views are filled. If it is null, the boxes show the text null and
     * both updates use the id string null.
     */
    private var channel: Channel? = null

    fun getChannel(): Channel? {
        return channel
    }

    /**
     * Must be called before show(), because onCreate reads the channel while it fills the views.
     */
    fun setChannel(channel: Channel?) {
        this.channel = channel
    }

    fun getSelectedFieldNum(): Int {
        return selectedFieldNum
    }

    /**
     * Normally set by the name click listeners. Changing it sends the next onFieldColorUpdated to
     * a different row and channel field.
     */
    fun setSelectedFieldNum(selectedFieldNum: Int) {
        this.selectedFieldNum = selectedFieldNum
    }

    /**
     * Created in onCreate before any view is filled. The close path, the import callback and both
     * save methods all depend on it.
     */
    private lateinit var dbManager: DBManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_graph_settings)

        val closeButton = findViewById<ImageButton>(R.id.btnClose)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Graph bounds are written first, then alarm, rounding and interval settings, each
                // as a separate update. The host's onGraphSettingUpdated runs and the dialog
                // closes only after both updates have been attempted.
                saveValues()
                updateSettings()
                (activity as DialogCallback).onGraphSettingUpdated()
                dismiss()
                dbManager.closeDB()
            }
        })

        val shareButton = findViewById<ImageButton>(R.id.btnShare)
        shareButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               // Exports the channel object as it was last loaded or inherited, not the text in
               // the views, so unsaved edits are not in the shared file.
               exportData()
            }
        })

        val importButton = findViewById<ImageButton>(R.id.btnImport)
        importButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The channel is handed over before show(). On success InheritDialog calls back
                // onSettingsInherited, which reloads this dialog's rows.
                val inheritDialog = InheritDialog(activity, this@GraphSettingsDialog)

                inheritDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                inheritDialog.channel = this@GraphSettingsDialog.channel
                // Not cancelable, so the inherit dialog can only be left through its own controls.
                inheritDialog.setCancelable(false)
                inheritDialog.show()
            }

        })

        dbManager = DBManager(activity)
        initUIItems()
        initAlarmItems()
        // This has to follow both init methods. It writes into the alarm, round and interval views
        // that initAlarmItems looks up.
        showDatas()

    }

    /**
     * Binds the name, graph minimum and graph maximum views of the eight rows and fills them from
     * channel. onSettingsInherited calls it again, which rebinds the same views, overwrites their
     * text and replaces their click listeners.
     */
    fun initUIItems() {
        tvFieldNames = arrayOf<TextView>(
                findViewById<TableRow>(R.id.row1).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row2).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row3).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row4).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row5).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row6).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row7).findViewById<TextView>(R.id.tvFieldName),
                findViewById<TableRow>(R.id.row8).findViewById<TextView>(R.id.tvFieldName)
        )


        etGraphMins = arrayOf<EditText>(
                findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etGraphMin),
                findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etGraphMin)
        )


        etGraphMaxs = arrayOf<EditText>(
                findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etGraphMax),
                findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etGraphMax)
        )


        // Graph colors are color resource ids, since each one is passed to resources.getColor
        // below.
        val colors =
                arrayOf(channel?.graphColor1, channel?.graphColor2, channel?.graphColor3, channel?.graphColor4,
                        channel?.graphColor5, channel?.graphColor6, channel?.graphColor7, channel?.graphColor8)

        val fieldNames =
                arrayOf(channel?.fieldName1, channel?.fieldName2, channel?.fieldName3, channel?.fieldName4,
                        channel?.fieldName5, channel?.fieldName6, channel?.fieldName7, channel?.fieldName8)

        val graphMins =
                arrayOf(channel?.graphMin1, channel?.graphMin2, channel?.graphMin3, channel?.graphMin4,
                        channel?.graphMin5, channel?.graphMin6, channel?.graphMin7, channel?.graphMin8)

        val graphMaxs =
                arrayOf(channel?.graphMax1, channel?.graphMax2, channel?.graphMax3, channel?.graphMax4,
                        channel?.graphMax5, channel?.graphMax6, channel?.graphMax7, channel?.graphMax8)

        for (i in 0..7) {

            tvFieldNames[i].setText(fieldNames[i])

            // A null color leaves the name's current text color unchanged. After an inherit, a
            // field with no stored color keeps whatever color it showed before.
            if(colors[i] != null) {
                tvFieldNames[i].setTextColor(activity.resources.getColor(colors[i]!!))
            }


            // toString on a null value puts the text null into the box.
            etGraphMins[i].setText(graphMins[i].toString())
            etGraphMaxs[i].setText(graphMaxs[i].toString())

            tvFieldNames[i].setOnClickListener(object : View.OnClickListener {
                // Holds this row's index so each name opens the color dialog for its own field.
                val index = i

                override fun onClick(v: View?) {
                    /* open the field select color panel */
                    val selectorColorDialog = ColorSettingsDialog(activity, this@GraphSettingsDialog)

                    selectorColorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    selectorColorDialog.channel = this@GraphSettingsDialog.channel
                    selectorColorDialog.fieldNum = index
                    // Stored here because the color comes back through onFieldColorUpdated, which
                    // receives only the color and not the field.
                    this@GraphSettingsDialog.selectedFieldNum = index

                    selectorColorDialog.setCancelable(false)
                    selectorColorDialog.show()
                }
            })

        }
    }

    /**
     * Writes the eight graph bounds to the channel's row. Unlike updateSettings, an empty or
     * unparsable box is stored as 0: the text "abc" or "" gives 0f, and "12.5" gives 12.5f. Every
     * graph column is therefore written on each call.
     */
    fun saveValues() {
        val graphMinColumns = arrayOf<String>(
                dbManager.COLUMN_FIELD1_GRAPH_MIN,
                dbManager.COLUMN_FIELD2_GRAPH_MIN,
                dbManager.COLUMN_FIELD3_GRAPH_MIN,
                dbManager.COLUMN_FIELD4_GRAPH_MIN,
                dbManager.COLUMN_FIELD5_GRAPH_MIN,
                dbManager.COLUMN_FIELD6_GRAPH_MIN,
                dbManager.COLUMN_FIELD7_GRAPH_MIN,
                dbManager.COLUMN_FIELD8_GRAPH_MIN
        )

        val graphMaxColumns = arrayOf<String>(
                dbManager.COLUMN_FIELD1_GRAPH_MAX,
                dbManager.COLUMN_FIELD2_GRAPH_MAX,
                dbManager.COLUMN_FIELD3_GRAPH_MAX,
                dbManager.COLUMN_FIELD4_GRAPH_MAX,
                dbManager.COLUMN_FIELD5_GRAPH_MAX,
                dbManager.COLUMN_FIELD6_GRAPH_MAX,
                dbManager.COLUMN_FIELD7_GRAPH_MAX,
                dbManager.COLUMN_FIELD8_GRAPH_MAX
        )

        val values = ContentValues()
        for (i in 0..7) {
            val graphMin = etGraphMins[i].text.toString().toFloatOrNull() ?: 0f
            val graphMax = etGraphMaxs[i].text.toString().toFloatOrNull() ?: 0f

            values.put(graphMinColumns[i], graphMin)
            values.put(graphMaxColumns[i], graphMax)
        }

        val whereClause = dbManager.COLUMN_CHANNEL_ID + "=?"
        // With a null channel the argument becomes the string null.
        val whereArgs = arrayOf<String>(channel?.id.toString())
        // A positive result counts as success and shows the saved toast. Zero shows only the
        // failure toast and skips the callback.
        if (dbManager.update(values, whereClause, whereArgs) > 0) {
            Toast.makeText(activity, activity.resources.getString(R.string.settings_saved), Toast.LENGTH_LONG).show()
            (activity as FieldSettingsDialog.DialogCallback).onFieldSettingsUpdated()
        } else Toast.makeText(activity, "Fail to Update Graph Settings!", Toast.LENGTH_LONG).show()

    }

    /**
     * Writes alarm bounds, alarm flags, rounding, the refresh interval and the channel alarm in
     * one update. An empty box leaves its column out of the update, so the stored value stays; for
     * example, clearing field 3's alarm minimum keeps its old value in the database. Both kinds of
     * checkbox column are always written, as 1 or 0.
     */
    fun updateSettings() {
        val alarmMinColumns = arrayOf<String>(
                dbManager.COLUMN_FIELD1_ALARM_MIN,
                dbManager.COLUMN_FIELD2_ALARM_MIN,
                dbManager.COLUMN_FIELD3_ALARM_MIN,
                dbManager.COLUMN_FIELD4_ALARM_MIN,
                dbManager.COLUMN_FIELD5_ALARM_MIN,
                dbManager.COLUMN_FIELD6_ALARM_MIN,
                dbManager.COLUMN_FIELD7_ALARM_MIN,
                dbManager.COLUMN_FIELD8_ALARM_MIN
        )

        val alarmMaxColumns = arrayOf<String>(
                dbManager.COLUMN_FIELD1_ALARM_MAX,
                dbManager.COLUMN_FIELD2_ALARM_MAX,
                dbManager.COLUMN_FIELD3_ALARM_MAX,
                dbManager.COLUMN_FIELD4_ALARM_MAX,
                dbManager.COLUMN_FIELD5_ALARM_MAX,
                dbManager.COLUMN_FIELD6_ALARM_MAX,
                dbManager.COLUMN_FIELD7_ALARM_MAX,
                dbManager.COLUMN_FIELD8_ALARM_MAX
        )

        val alarmColumns = arrayOf<String>(
                dbManager.COLUMN_FIELD1_ALARM,
                dbManager.COLUMN_FIELD2_ALARM,
                dbManager.COLUMN_FIELD3_ALARM,
                dbManager.COLUMN_FIELD4_ALARM,
                dbManager.COLUMN_FIELD5_ALARM,
                dbManager.COLUMN_FIELD6_ALARM,
                dbManager.COLUMN_FIELD7_ALARM,
                dbManager.COLUMN_FIELD8_ALARM
        )

        val roundColumns = arrayOf<String>(
                dbManager.COLUMN_FIELD1_ROUND,
                dbManager.COLUMN_FIELD2_ROUND,
                dbManager.COLUMN_FIELD3_ROUND,
                dbManager.COLUMN_FIELD4_ROUND,
                dbManager.COLUMN_FIELD5_ROUND,
                dbManager.COLUMN_FIELD6_ROUND,
                dbManager.COLUMN_FIELD7_ROUND,
                dbManager.COLUMN_FIELD8_ROUND
        )

        val values = ContentValues()
        for (i in 0..7) {

            // The text is put in as a string, and turning it into the column's type is left to the
            // database layer.
            if(etAlarmMins[i].text.isNotEmpty()) {
                values.put(alarmMinColumns[i], etAlarmMins[i].text.toString())
            }

            if(etAlarmMaxs[i].text.isNotEmpty()) {
                values.put(alarmMaxColumns[i], etAlarmMaxs[i].text.toString())
            }

            if(checkboxAlarms[i].isChecked) {
                values.put(alarmColumns[i], 1)
            }
            else {
                values.put(alarmColumns[i], 0)
            }

            if(etRounds[i].text.isNotEmpty()) {
                values.put(roundColumns[i], etRounds[i].text.toString())
            }

        }

        val updateMinutes = updateMin.text.toString()
        val updateSeconds = updateSec.text.toString()

        // Uses the same preference file and keys that showDatas reads. The interval shown next
        // time therefore comes from here, not from the channel's columns.
        val pref = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        val editor = pref.edit()

        if(updateMinutes.isNotEmpty()) {
            values.put(dbManager.COLUMN_UPDATE_MIN, updateMinutes)
            // The interval is saved twice: as text in the channel row and as an Int in
            // preferences. For example, "5" is stored as 5.
            editor.putInt("updateMin", updateMinutes.toInt())
        }

        if(updateSeconds.isNotEmpty()) {
            values.put(dbManager.COLUMN_UPDATE_SEC, updateSeconds)
            editor.putInt("updateSec", updateSeconds.toInt())
        }

        // commit writes synchronously, so the interval is in preferences before the database
        // update and the host callback run.
        editor.commit()

        if(channelAlarm.isChecked) {
            values.put(dbManager.COLUMN_CHANNEL_ALARM, 1)
        }
        else {
            values.put(dbManager.COLUMN_CHANNEL_ALARM, 0)
        }

        System.out.print(values)
        val whereClause = dbManager.COLUMN_CHANNEL_ID + "=?"
        val whereArgs = arrayOf<String>(channel?.id.toString())
        // On success the host is told through the field settings callback. This is a second call
        // when saveValues has already succeeded in the same close.
        if (dbManager.update(values, whereClause, whereArgs) > 0) (activity as FieldSettingsDialog.DialogCallback).onFieldSettingsUpdated() else Toast.makeText(
            activity,
            "Fail to Update Field Settings!",
            Toast.LENGTH_LONG
        ).show()

    }

    /**
     * Binds the alarm, rounding, interval and channel alarm views. In this class it is called only
     * from onCreate, because these views stay the same for the life of the layout.
     */
    fun initAlarmItems() {
        etAlarmMins = arrayOf<EditText>(
                findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etAlarmMin),
                findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etAlarmMin)
        )

        etAlarmMaxs = arrayOf<EditText>(
                findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etAlarmMax),
                findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etAlarmMax)
        )

        checkboxAlarms = arrayOf<CustomCheckBox>(
                findViewById<TableRow>(R.id.row1).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row2).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row3).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row4).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row5).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row6).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row7).findViewById<CustomCheckBox>(R.id.chkAlarm),
                findViewById<TableRow>(R.id.row8).findViewById<CustomCheckBox>(R.id.chkAlarm)
        )

        etRounds = arrayOf<EditText>(
                findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etRound),
                findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etRound)
        )

        updateMin = findViewById<EditText>(R.id.etUpdateMin)
        updateSec = findViewById<EditText>(R.id.etUpdateSec)
        channelAlarm = findViewById<CustomCheckBox>(R.id.chkAlarmChannel)

    }

    /**
     * Fills the alarm, rounding and interval views from the current channel and from preferences.
     * initAlarmItems must have run first.
     */
    fun showDatas() {
        val fieldNames =
                arrayOf(channel?.fieldName1, channel?.fieldName2, channel?.fieldName3, channel?.fieldName4,
                        channel?.fieldName5, channel?.fieldName6, channel?.fieldName7, channel?.fieldName8)

        val alarmMins =
                arrayOf(channel?.alarmMin1, channel?.alarmMin2, channel?.alarmMin3, channel?.alarmMin4,
                        channel?.alarmMin5, channel?.alarmMin6, channel?.alarmMin7, channel?.alarmMin8)

        val alarmMaxs =
                arrayOf(channel?.alarmMax1, channel?.alarmMax2, channel?.alarmMax3, channel?.alarmMax4,
                        channel?.alarmMax5, channel?.alarmMax6, channel?.alarmMax7, channel?.alarmMax8)

        val rounds =
                arrayOf(channel?.round1, channel?.round2, channel?.round3, channel?.round4,
                        channel?.round5, channel?.round6, channel?.round7, channel?.round8)

        val alarms =
                arrayOf(channel?.alarm1, channel?.alarm2, channel?.alarm3, channel?.alarm4,
                        channel?.alarm5, channel?.alarm6, channel?.alarm7, channel?.alarm8)

        for (i in 0..7) {

            // A null channel or field value shows as the text null.
            etAlarmMins[i].setText(alarmMins[i].toString())
            etAlarmMaxs[i].setText(alarmMaxs[i].toString())
            etRounds[i].setText(rounds[i].toString())

            // Only a stored value of 1 ticks a box; any other value clears it.
            if(alarms[i] == 1) {
                checkboxAlarms[i].isChecked = true
            } else {
                checkboxAlarms[i].isChecked = false
            }
        }

        val pref = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        // Defaults of 5 minutes and 0 seconds apply until updateSettings has stored a value.
        val updateMinutes = pref.getInt("updateMin", 5)
        val updateSeconds = pref.getInt("updateSec", 0)

        updateMin.setText(updateMinutes.toString())
        updateSec.setText(updateSeconds.toString())

        // Same rule as the per-field boxes: 1 ticks the box, and anything else, including a null
        // channel, clears it.
        if(channel?.channelAlarm == 1) {
            channelAlarm.isChecked = true
        } else {
            channelAlarm.isChecked = false
        }

    }


    /**
     * Tints the selected row's name and stores the color only in the in-memory channel. Nothing in
     * this class writes graph colors to the database, but exportData does include them.
     */
    override fun onFieldColorUpdated(color: Int) {
        tvFieldNames[selectedFieldNum].setTextColor(activity.resources.getColor(color))
        when (selectedFieldNum) {
            0 -> channel?.graphColor1 = color
            1 -> channel?.graphColor2 = color
            2 -> channel?.graphColor3 = color
            3 -> channel?.graphColor4 = color
            4 -> channel?.graphColor5 = color
            5 -> channel?.graphColor6 = color
            6 -> channel?.graphColor7 = color
            7 -> channel?.graphColor8 = color
        }
    }

    /**
     * Runs after InheritDialog has changed the stored settings. It reloads the channel by its id,
     * then refreshes both groups of views in the same order onCreate uses. initAlarmItems is not
     * repeated because its arrays still point at the same views. channel must be non-null here.
     */
    override fun onSettingsInherited() {
        channel = dbManager.queryGetChannel(channel!!.id.toString())
        initUIItems()
        showDatas()
    }

    /**
     * Builds a plain text file of eight lines. The first is the channel id, followed by alarm
     * minimums, alarm maximums, rounding, alarm flags, graph colors, graph minimums and graph
     * maximums. Each of those lines lists the eight field values in order with a trailing comma.
     * For example, rounds 2,2,1,0,0,0,0,0 become the line "2,2,1,0,0,0,0,0,", and a null value
     * appears as null.
     */
    fun exportData() {
        val alarmMins =
                arrayOf(channel?.alarmMin1, channel?.alarmMin2, channel?.alarmMin3, channel?.alarmMin4,
                        channel?.alarmMin5, channel?.alarmMin6, channel?.alarmMin7, channel?.alarmMin8)

        val alarmMaxs =
                arrayOf(channel?.alarmMax1, channel?.alarmMax2, channel?.alarmMax3, channel?.alarmMax4,
                        channel?.alarmMax5, channel?.alarmMax6, channel?.alarmMax7, channel?.alarmMax8)

        val rounds =
                arrayOf(channel?.round1, channel?.round2, channel?.round3, channel?.round4,
                        channel?.round5, channel?.round6, channel?.round7, channel?.round8)

        val alarms =
                arrayOf(channel?.alarm1, channel?.alarm2, channel?.alarm3, channel?.alarm4,
                        channel?.alarm5, channel?.alarm6, channel?.alarm7, channel?.alarm8)

        val colors =
                arrayOf(channel?.graphColor1, channel?.graphColor2, channel?.graphColor3, channel?.graphColor4,
                        channel?.graphColor5, channel?.graphColor6, channel?.graphColor7, channel?.graphColor8)

        val graphMins =
                arrayOf(channel?.graphMin1, channel?.graphMin2, channel?.graphMin3, channel?.graphMin4,
                        channel?.graphMin5, channel?.graphMin6, channel?.graphMin7, channel?.graphMin8)

        val graphMaxs =
                arrayOf(channel?.graphMax1, channel?.graphMax2, channel?.graphMax3, channel?.graphMax4,
                        channel?.graphMax5, channel?.graphMax6, channel?.graphMax7, channel?.graphMax8)


        var alarmMinData = ""
        var alarmMaxData = ""
        var roundData = ""
        var alarmData = ""
        var colorData = ""
        var graphMinData = ""
        var graphMaxData = ""

        for(i in 0..7) {
            alarmMinData += "${alarmMins[i]},"
            alarmMaxData += "${alarmMaxs[i]},"
            roundData += "${rounds[i]},"
            alarmData += "${alarms[i]},"
            colorData += "${colors[i]},"
            graphMinData += "${graphMins[i]},"
            graphMaxData += "${graphMaxs[i]},"
        }

        var exportData = "${channel?.id}\n"
        exportData += alarmMinData + "\n"
        exportData += alarmMaxData + "\n"
        exportData += roundData + "\n"
        exportData += alarmData + "\n"
        exportData += colorData + "\n"
        exportData += graphMinData + "\n"
        exportData += graphMaxData + "\n"

            // Saved in the app's own external Documents directory under a fixed name, so each
            // export overwrites the previous file.
            val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "field_settings.txt")
            Log.d("file path", file.absolutePath)

            // Closing after the write flushes the bytes before the file is offered for sharing.
            val fileOutputStream = FileOutputStream(file.absolutePath)
            fileOutputStream.write(exportData.toByteArray())
        fileOutputStream.close()



            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("text/csv")
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The authority has to match the FileProvider declared for the app, and that
            // provider's paths must cover this directory. Otherwise getUriForFile throws
            // IllegalArgumentException.
            val fileUri = FileProvider.getUriForFile(activity, "com.solvovio.thingspeak.provider", file)
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            activity.startActivity(Intent.createChooser(intent, "Share Data"))

    }

    /**
     * Implemented by the host Activity. onGraphSettingUpdated fires once per close, after both
     * database updates have been attempted.
     */
    interface DialogCallback {
        fun onGraphSettingUpdated()
    }
}

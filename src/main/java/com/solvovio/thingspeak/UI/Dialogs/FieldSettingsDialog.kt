/*
 * Shows and edits the settings of one Channel: alarm minimum, alarm maximum, rounding and alarm
 * flag for each of eight fields, plus an update period and a channel-wide alarm flag. The caller
 * assigns channel and shows the dialog; onCreate then binds the eight table rows and fills them
 * from the channel and from SharedPreferences. Closing the dialog writes the widgets back to the
 * database row with the channel's id and to SharedPreferences, then notifies the host activity
 * through DialogCallback. The share button writes the channel's values to a text file and sends
 * it, and importData writes comma-separated text straight into the database row and redisplays the
 * form.
 */
package com.solvovio.thingspeak.UI.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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

class FieldSettingsDialog : Dialog {
    /**
     * Host activity. It serves as the context for the database, preferences, toasts and intents,
     * and it must implement DialogCallback, because both database writes cast it to that
     * interface.
     */
    var activity: Activity
    private lateinit var dbManager: DBManager

    // UI items
    private lateinit var tvFieldNames: Array<TextView>
    /**
     * Each per-field array holds eight views, and index i comes from layout row i+1. The widgets
     * of one field therefore share the same index in every array and in the column-name arrays
     * built by the write methods.
     */
    private lateinit var etAlarmMins: Array<EditText>
    private lateinit var etAlarmMaxs: Array<EditText>
    private lateinit var checkboxAlarms: Array<CustomCheckBox>
    private lateinit var etRounds: Array<EditText>
    private lateinit var updateMin: EditText
    private lateinit var updateSec: EditText
    private lateinit var channelAlarm: CustomCheckBox

    /**
     * Read only once, in onCreate, so it must be set before the dialog is first shown. Each later
     * read, export and write uses whatever channel holds at that moment.
     */
    var channel: Channel? = null

    constructor(activity: Activity) : super(activity) {
        this.activity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_field_settings)

        // Created on every onCreate and closed only by the close button. Dismissing the dialog any
        // other way leaves it open.
        dbManager = DBManager(activity)

        val btnClose = findViewById<ImageButton>(R.id.btnClose)
        btnClose.setOnClickListener(object: View.OnClickListener{
            // updateSettings still needs the open database, so it has to run before closeDB.
            // dismiss comes last so that the toast and callback fire while the dialog is still up.
            override fun onClick(v: View?) {
                updateSettings()
                dbManager.closeDB()
                dismiss()
            }
        })

        val btnShare = findViewById<ImageButton>(R.id.btnShare)
        btnShare.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                exportData()
            }
        })

        val btnImport = findViewById<ImageButton>(R.id.btnImport)
        btnImport.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent()
                intent.setType("*/*")
                intent.setAction(Intent.ACTION_GET_CONTENT)

                // The chooser is started from the activity with request code 111. The picked file
                // is therefore delivered to the activity's onActivityResult, not to this dialog.
                activity.startActivityForResult(
                    Intent.createChooser(intent, "Select a file"),
                    111
                )
            }
        })

        // Views must be bound before showDatas runs, since it writes into the lateinit arrays.
        // Touching them earlier throws UninitializedPropertyAccessException.
        initUIItems()

        if (channel != null) {
            showDatas()
        }
    }

    /**
     * All eight rows reuse the same child ids, such as tvFieldName and etAlarmMin. Each lookup is
     * scoped to its own TableRow so that it finds that row's widget and not the first match in the
     * dialog.
     */
    fun initUIItems() {
        tvFieldNames = arrayOf(
            findViewById<TableRow>(R.id.row1).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row2).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row3).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row4).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row5).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row6).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row7).findViewById<TextView>(R.id.tvFieldName),
            findViewById<TableRow>(R.id.row8).findViewById<TextView>(R.id.tvFieldName)
        )
        etAlarmMins = arrayOf(
            findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etAlarmMin),
            findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etAlarmMin)
        )
        etAlarmMaxs = arrayOf(
            findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etAlarmMax),
            findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etAlarmMax)
        )
        checkboxAlarms = arrayOf(
            findViewById<TableRow>(R.id.row1).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row2).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row3).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row4).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row5).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row6).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row7).findViewById<CustomCheckBox>(R.id.chkAlarm),
            findViewById<TableRow>(R.id.row8).findViewById<CustomCheckBox>(R.id.chkAlarm)
        )
        etRounds = arrayOf(
            findViewById<TableRow>(R.id.row1).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row2).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row3).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row4).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row5).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row6).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row7).findViewById<EditText>(R.id.etRound),
            findViewById<TableRow>(R.id.row8).findViewById<EditText>(R.id.etRound)
        )
        // Update period is edited as two separate numbers, minutes and seconds. They are saved
        // both to SharedPreferences and to the channel row.
        updateMin = findViewById<EditText>(R.id.etUpdateMin)
        updateSec = findViewById<EditText>(R.id.etUpdateSec)

        // Single checkbox for the channel-wide alarm, stored as 1 or 0 in the channel alarm
        // column.
        channelAlarm = findViewById<CustomCheckBox>(R.id.chkAlarmChannel)
    }

    /**
     * Show field settings from the given channel information.
     */
    fun showDatas() {
        // Reading through channel?. means a null channel yields eight nulls instead of throwing.
        // onCreate only calls this method when channel is set, though.
        var fieldNames: Array<String?> = arrayOf(
            channel?.fieldName1,
            channel?.fieldName2,
            channel?.fieldName3,
            channel?.fieldName4,
            channel?.fieldName5,
            channel?.fieldName6,
            channel?.fieldName7,
            channel?.fieldName8
        )
        var alarmMins: Array<Float?> = arrayOf(
            channel?.alarmMin1,
            channel?.alarmMin2,
            channel?.alarmMin3,
            channel?.alarmMin4,
            channel?.alarmMin5,
            channel?.alarmMin6,
            channel?.alarmMin7,
            channel?.alarmMin8
        )
        var alarmMaxs: Array<Float?> = arrayOf(
            channel?.alarmMax1,
            channel?.alarmMax2,
            channel?.alarmMax3,
            channel?.alarmMax4,
            channel?.alarmMax5,
            channel?.alarmMax6,
            channel?.alarmMax7,
            channel?.alarmMax8
        )
        var rounds: Array<Int?> = arrayOf(
            channel?.round1,
            channel?.round2,
            channel?.round3,
            channel?.round4,
            channel?.round5,
            channel?.round6,
            channel?.round7,
            channel?.round8
        )
        var alarms: Array<Int?> = arrayOf(
            channel?.alarm1,
            channel?.alarm2,
            channel?.alarm3,
            channel?.alarm4,
            channel?.alarm5,
            channel?.alarm6,
            channel?.alarm7,
            channel?.alarm8
        )

        // Numbers are shown with toString. An alarm minimum of 10.5f appears as "10.5", and a
        // rounding of 2 appears as "2".
        for (i in 0..7) {
            tvFieldNames[i].setText(fieldNames[i])
            etAlarmMins[i].setText(alarmMins[i].toString())
            etAlarmMaxs[i].setText(alarmMaxs[i].toString())
            etRounds[i].setText(rounds[i].toString())
            // Only a stored value of exactly 1 checks a box. Any other value leaves the checkbox
            // in whatever state it already has.
            if (alarms[i] == 1) {
                checkboxAlarms[i].setChecked(true)
            }
        }

        // Preferences file is named after the package name, the same file updateSettings writes
        // to. Defaults are 5 minutes and 0 seconds when nothing has been saved yet.
        val spf: SharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
        val updateMinutes: Int = spf.getInt("updateMin", 5)
        val updateSeconds: Int = spf.getInt("updateSec", 0)

        updateMin.setText(updateMinutes.toString())
        updateSec.setText(updateSeconds.toString())

        if (channel?.channelAlarm == 1) {
            channelAlarm.setChecked(true)
        }
    }

    /**
     * Expects at least four newline-separated lines, in order: alarm minimums, alarm maximums,
     * roundings and alarm flags. Each line needs at least eight comma-separated entries. Fewer
     * lines or entries throw IndexOutOfBoundsException, and an alarm entry that is not an integer
     * throws NumberFormatException.
     */
    fun importData(content: String) {
        print(content)

        // parse a input text data
        val lines = content.split("\n")
        val arrMin = lines[0].split(",")
        val arrMax = lines[1].split(",")
        val arrRound = lines[2].split(",")
        val arrAlarm = lines[3].split(",")

        // update table with the data
        val fieldMins: Array<String> = arrayOf(
            dbManager.COLUMN_FIELD1_ALARM_MIN,
            dbManager.COLUMN_FIELD2_ALARM_MIN,
            dbManager.COLUMN_FIELD3_ALARM_MIN,
            dbManager.COLUMN_FIELD4_ALARM_MIN,
            dbManager.COLUMN_FIELD5_ALARM_MIN,
            dbManager.COLUMN_FIELD6_ALARM_MIN,
            dbManager.COLUMN_FIELD7_ALARM_MIN,
            dbManager.COLUMN_FIELD8_ALARM_MIN
        )
        val fieldMaxs: Array<String> = arrayOf(
            dbManager.COLUMN_FIELD1_ALARM_MAX,
            dbManager.COLUMN_FIELD2_ALARM_MAX,
            dbManager.COLUMN_FIELD3_ALARM_MAX,
            dbManager.COLUMN_FIELD4_ALARM_MAX,
            dbManager.COLUMN_FIELD5_ALARM_MAX,
            dbManager.COLUMN_FIELD6_ALARM_MAX,
            dbManager.COLUMN_FIELD7_ALARM_MAX,
            dbManager.COLUMN_FIELD8_ALARM_MAX
        )
        val fieldAlarms: Array<String> = arrayOf(
            dbManager.COLUMN_FIELD1_ALARM,
            dbManager.COLUMN_FIELD2_ALARM,
            dbManager.COLUMN_FIELD3_ALARM,
            dbManager.COLUMN_FIELD4_ALARM,
            dbManager.COLUMN_FIELD5_ALARM,
            dbManager.COLUMN_FIELD6_ALARM,
            dbManager.COLUMN_FIELD7_ALARM,
            dbManager.COLUMN_FIELD8_ALARM
        )
        val fieldRounds: Array<String> = arrayOf(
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
        // Entries past the eighth are ignored. A line such as "1,2,3,4,5,6,7,8," splits into nine
        // parts whose last part is empty, and only indexes 0 to 7 are used.
        for (i in 0..7) {
            // Minimum, maximum and rounding entries are stored as the raw text. Only the alarm
            // flag is converted to an integer first.
            values.put(fieldMins[i], arrMin[i])
            values.put(fieldMaxs[i], arrMax[i])
            values.put(fieldAlarms[i], arrAlarm[i].toInt())
            values.put(fieldRounds[i], arrRound[i])
        }

        print(values)
        val whereClause: String = dbManager.COLUMN_CHANNEL_ID + "=?"
        val whereArgs = arrayOf(channel?.id.toString())
        // update returns the number of rows changed. Zero means no row had this channel id, and it
        // leads to the failure toast.
        val affect = dbManager.update(values, whereClause, whereArgs)

        if (affect > 0) {
            (activity as DialogCallback).onFieldSettingsUpdated()
        } else {
            Toast.makeText(activity, "Fail to Update Field Settings!", Toast.LENGTH_LONG)
                .show()
        }

        // Redisplays the form from the channel object, not from the database. The fields show the
        // imported values only if the callback's handler has already refreshed channel.
        showDatas()
    }

    /**
     * Writes the current channel values, not unsaved edits in the form. The output is five lines:
     * channel id, then minimums, maximums, roundings and alarm flags.
     */
    fun exportData() {

        var alarmMins: Array<Float?> = arrayOf(
            channel?.alarmMin1,
            channel?.alarmMin2,
            channel?.alarmMin3,
            channel?.alarmMin4,
            channel?.alarmMin5,
            channel?.alarmMin6,
            channel?.alarmMin7,
            channel?.alarmMin8
        )
        var alarmMaxs: Array<Float?> = arrayOf(
            channel?.alarmMax1,
            channel?.alarmMax2,
            channel?.alarmMax3,
            channel?.alarmMax4,
            channel?.alarmMax5,
            channel?.alarmMax6,
            channel?.alarmMax7,
            channel?.alarmMax8
        )
        var rounds: Array<Int?> = arrayOf(
            channel?.round1,
            channel?.round2,
            channel?.round3,
            channel?.round4,
            channel?.round5,
            channel?.round6,
            channel?.round7,
            channel?.round8
        )
        var alarms: Array<Int?> = arrayOf(
            channel?.alarm1,
            channel?.alarm2,
            channel?.alarm3,
            channel?.alarm4,
            channel?.alarm5,
            channel?.alarm6,
            channel?.alarm7,
            channel?.alarm8
        )

        // generate text
        var fieldMins = ""
        var fieldMaxs = ""
        var fieldRounds = ""
        var fieldAlarms = ""

        // Each value is followed by a comma, so every data line ends with one. With minimums of
        // 10.0 for all eight fields, the line is "10.0,10.0,10.0,10.0,10.0,10.0,10.0,10.0,".
        for (i in 0..7) {
            fieldMins += alarmMins[i].toString() + ","
            fieldMaxs += alarmMaxs[i].toString() + ","
            fieldRounds += rounds[i].toString() + ","
            fieldAlarms += alarms[i].toString() + ","
        }
        var data: String = channel?.id.toString() + ""
        data += "\n"

        data += fieldMins
        data += "\n"

        data += fieldMaxs
        data += "\n"

        data += fieldRounds
        data += "\n"

        // The alarm line is the last line and has no newline after it.
        data += fieldAlarms

        // App-specific documents directory on external storage. The same file name is used every
        // time, so each export overwrites the previous one.
        val file: File = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
            "field_settings.txt"
        )
        Log.d("file path", file.absolutePath)

        // The stream is closed only when write succeeds. An IOException from either call
        // propagates to the click handler.
        val writer = FileOutputStream(file.absolutePath)
        writer.write(data.toByteArray())
        writer.close()

        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/csv")
        // This flag grants the receiving app read access to the content URI for this share.
        // Without it, the receiver could not open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The authority string must match a FileProvider declared in the app manifest, and that
        // provider's paths must cover this directory. Otherwise getUriForFile throws
        // IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
                    activity,
                    "com.solvovio.thingspeak.provider",
                    file)

        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        activity.startActivity(Intent.createChooser(intent, "Share Data"))
    }

    /**
     * Update field settings to DB.
     */
    fun updateSettings() {
        val fieldMins: Array<String> = arrayOf(
            dbManager.COLUMN_FIELD1_ALARM_MIN,
            dbManager.COLUMN_FIELD2_ALARM_MIN,
            dbManager.COLUMN_FIELD3_ALARM_MIN,
            dbManager.COLUMN_FIELD4_ALARM_MIN,
            dbManager.COLUMN_FIELD5_ALARM_MIN,
            dbManager.COLUMN_FIELD6_ALARM_MIN,
            dbManager.COLUMN_FIELD7_ALARM_MIN,
            dbManager.COLUMN_FIELD8_ALARM_MIN
        )
        val fieldMaxs: Array<String> = arrayOf(
            dbManager.COLUMN_FIELD1_ALARM_MAX,
            dbManager.COLUMN_FIELD2_ALARM_MAX,
            dbManager.COLUMN_FIELD3_ALARM_MAX,
            dbManager.COLUMN_FIELD4_ALARM_MAX,
            dbManager.COLUMN_FIELD5_ALARM_MAX,
            dbManager.COLUMN_FIELD6_ALARM_MAX,
            dbManager.COLUMN_FIELD7_ALARM_MAX,
            dbManager.COLUMN_FIELD8_ALARM_MAX
        )
        val fieldAlarms: Array<String> = arrayOf(
            dbManager.COLUMN_FIELD1_ALARM,
            dbManager.COLUMN_FIELD2_ALARM,
            dbManager.COLUMN_FIELD3_ALARM,
            dbManager.COLUMN_FIELD4_ALARM,
            dbManager.COLUMN_FIELD5_ALARM,
            dbManager.COLUMN_FIELD6_ALARM,
            dbManager.COLUMN_FIELD7_ALARM,
            dbManager.COLUMN_FIELD8_ALARM
        )
        val fieldRounds: Array<String> = arrayOf(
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
        // An empty text box adds no entry for that column, so its stored value stays unchanged.
        // Alarm flags are always written, as 1 when checked and 0 otherwise.
        for (i in 0..7) {
            if (!etAlarmMins[i].text.isEmpty()) {
                // Field values are put as strings, exactly as typed.
                values.put(fieldMins[i], etAlarmMins[i].text.toString())
            }
            if (!etAlarmMaxs[i].text.isEmpty()) {
                values.put(fieldMaxs[i], etAlarmMaxs[i].text.toString())
            }
            if (checkboxAlarms[i].isChecked()) {
                values.put(fieldAlarms[i], 1)
            } else {
                values.put(fieldAlarms[i], 0)
            }
            if (!etRounds[i].text.isEmpty()) {
                values.put(fieldRounds[i], etRounds[i].text.toString())
            }
        }

        // get update values from UI
        val updateMinutes = updateMin.text.toString()
        val updateSeconds = updateSec.text.toString()
        // save update period to SharedPreferences
        val spf: SharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
        val ed: SharedPreferences.Editor = spf.edit()
        if (!updateMinutes.isEmpty()) {
            values.put(dbManager.COLUMN_UPDATE_MIN, updateMinutes)
            // toInt throws NumberFormatException on text that is not an integer, such as "1.5".
            // The database value has already been queued in values at that point, but nothing is
            // written because the exception stops the method.
            ed.putInt("updateMin", updateMinutes.toInt())
        }
        if (!updateSeconds.isEmpty()) {
            values.put(dbManager.COLUMN_UPDATE_SEC, updateSeconds)
            ed.putInt("updateSec", updateSeconds.toInt())
        }
        // commit writes the preferences synchronously before the database update, so the
        // preferences are saved even when the update later matches no row.
        ed.commit()

        // get channel alarm setting
        if (channelAlarm.isChecked()) {
            values.put(dbManager.COLUMN_CHANNEL_ALARM, 1)
        } else {
            values.put(dbManager.COLUMN_CHANNEL_ALARM, 0)
        }

        print(values)

        val whereClause = dbManager.COLUMN_CHANNEL_ID + "=?"
        // Same row selection as importData: the row whose channel id column equals the text form
        // of channel.id.
        val whereArgs = arrayOf(channel?.id.toString())
        val affect: Int = dbManager.update(values, whereClause, whereArgs)

        // On success, a confirmation toast is shown and the host activity is notified. A failure
        // only shows a toast and leaves the dialog's fields as they are.
        if (affect > 0) {
            Toast.makeText(
                activity,
                "세팅이 저장되었습니다.",
                Toast.LENGTH_LONG
            ).show()
            (activity as DialogCallback).onFieldSettingsUpdated()
        } else {
            Toast.makeText(
                activity, "Fail to Update Field Settings!",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The host activity must implement this interface. It is called after each successful database
     * write from updateSettings or importData.
     */
    interface DialogCallback {
        fun onFieldSettingsUpdated()
    }
}

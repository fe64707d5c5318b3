/*
 * Robolectric tests of the field settings dialog opened from btnFieldSetting. The dialog shows the
 * selected channel's per-field graph range, alarm bounds, alarm ticks and rounding, saves edits
 * when closed, sets a graph colour per field, copies settings from another channel, and exports
 * and imports them as a text file. Each test starts a fresh Host and main screen, and withChannels
 * adds 1001 and 2002, then selects 2002. customise1001 gives 1001 values unlike 2002's so that a
 * copy or an import is visible. settingsOf samples fourteen columns across fields 1, 2, 3 and 8
 * for comparing two channels.
 */
package com.solvovio.thingspeak

import android.app.AlarmManager
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableRow
import android.widget.TextView
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.TestSupport.addKnownChannel
import com.solvovio.thingspeak.TestSupport.field
import com.solvovio.thingspeak.TestSupport.tapRow
import com.solvovio.thingspeak.UI.MainActivity
import net.igenius.customcheckbox.CustomCheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var host: Host
    private lateinit var activity: MainActivity
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        host = Host(TestSupport.DATA)
        activity = host.launchMain().get()
    }

    @After
    fun stop() = host.stop()

    private fun withChannels() {
        addKnownChannel(activity, "1001", "KEY1")
        addKnownChannel(activity, "2002", "KEY2")
        tapRow(activity, 1)
    }

    /**
     * Needs a selected channel; without one the button shows the please_select_channel toast
     * instead, as settingsWithoutAChannelAskForOne checks.
     */
    private fun openSettings(): Dialog {
        activity.findViewById<Button>(R.id.btnFieldSetting).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * row is 0-based, so row 0 is field 1's TableRow; the view is then looked up by id inside that
     * row.
     */
    private fun cell(dialog: Dialog, row: Int, id: Int): TextView =
            dialog.findViewById<TableRow>(rowIds[row]).findViewById(id)

    private fun check(dialog: Dialog, row: Int) = dialog.findViewById<TableRow>(rowIds[row]).findViewById<CustomCheckBox>(R.id.chkAlarm)

    private fun stored(id: String): Channel = DBManager(activity).queryGetChannel(id)!!

    private fun settingsOf(c: Channel) = listOf(c.alarmMin1, c.alarmMax1, c.alarmMin2, c.alarmMax8, c.alarm1, c.alarm2,
            c.round1, c.round8, c.graphColor1, c.graphColor3, c.graphMin1, c.graphMax1, c.graphMin8, c.graphMax8)

    /** Gives channel 1001 settings unlike the defaults. */
    private fun customise1001() {
        // Channel alarm 0 and field 2's alarm 1 differ from 2002's ticks, so copied flags can be
        // told apart.
        val db = DBManager(activity)
        val values = ContentValues()
        values.put(db.COLUMN_FIELD1_ALARM_MIN, -2.5f)
        values.put(db.COLUMN_FIELD1_ALARM_MAX, 22f)
        values.put(db.COLUMN_FIELD8_ALARM_MAX, 9f)
        values.put(db.COLUMN_FIELD2_ALARM, 1)
        values.put(db.COLUMN_FIELD1_ROUND, 3)
        values.put(db.COLUMN_FIELD3_COLOR, R.color.color_pane11)
        values.put(db.COLUMN_FIELD1_GRAPH_MIN, -20f)
        values.put(db.COLUMN_FIELD8_GRAPH_MAX, 5f)
        values.put(db.COLUMN_CHANNEL_ALARM, 0)
        db.update(values, db.COLUMN_CHANNEL_ID + "=?", arrayOf("1001"))
        activity.updateChannelList()
    }

    @Test
    fun graphSettingsShowAndSaveTheChannel() {
        withChannels()
        val dialog = openSettings()
        assertEquals("Water temp", cell(dialog, 0, R.id.tvFieldName).text.toString())
        // 2002's field 1 as stored: graph range 0 to 40, alarm range 6 to 30, rounding to 1
        // decimal.
        assertEquals(listOf("0.0", "40.0", "6.0", "30.0", "1"), listOf(R.id.etGraphMin, R.id.etGraphMax,
                R.id.etAlarmMin, R.id.etAlarmMax, R.id.etRound).map { cell(dialog, 0, it).text.toString() })
        assertTrue(check(dialog, 0).isChecked)
        assertFalse(check(dialog, 1).isChecked)
        assertEquals("5", dialog.findViewById<EditText>(R.id.etUpdateMin).text.toString())
        assertTrue(dialog.findViewById<CustomCheckBox>(R.id.chkAlarmChannel).isChecked)

        // The edits include an unparsable graph minimum, an empty graph maximum, a field 2 alarm
        // maximum of 1 with its tick set, and an update time of 1 min 30 s.
        cell(dialog, 0, R.id.etRound).text = "2"
        cell(dialog, 0, R.id.etAlarmMax).text = "40"
        cell(dialog, 0, R.id.etGraphMin).text = "abc"
        cell(dialog, 0, R.id.etGraphMax).text = ""
        cell(dialog, 1, R.id.etAlarmMax).text = "1"
        check(dialog, 1).isChecked = true
        dialog.findViewById<EditText>(R.id.etUpdateMin).setText("1")
        dialog.findViewById<EditText>(R.id.etUpdateSec).setText("30")
        dialog.findViewById<ImageButton>(R.id.btnClose).performClick()
        Host.idle()

        val c = stored("2002")
        assertEquals(listOf(2, 1), listOf(c.round1, c.alarm2))
        // The unparsable and empty graph entries are stored as 0.
        assertEquals(listOf(40f, 1f, 0f, 0f), listOf(c.alarmMax1, c.alarmMax2, c.graphMin1, c.graphMax1))
        // 38 with rounding 2 shows as 38.00 and is white under the new maximum of 40. Field 2's
        // 1.3 is over 1 with its alarm ticked, so it turns red.
        assertEquals("38.00", field(activity, R.id.fieldLayout1, R.id.fieldValue).text.toString())
        assertEquals(Color.WHITE, field(activity, R.id.fieldLayout1, R.id.fieldValue).currentTextColor)
        assertEquals(Color.RED, field(activity, R.id.fieldLayout2, R.id.fieldValue).currentTextColor)
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // 1 min 30 s becomes an alarm interval of 90,000 ms.
        assertEquals(90_000L, alarm.interval)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsWithoutAChannelAskForOne() {
        activity.findViewById<Button>(R.id.btnFieldSetting).performClick()
        assertEquals(activity.getString(R.string.please_select_channel), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun colourPickedForAFieldIsStoredAndUsed() {
        withChannels()
        val dialog = openSettings()
        // Row 2 is field 3; tapping its name opens the colour dialog.
        cell(dialog, 2, R.id.tvFieldName).performClick()
        val colours = ShadowDialog.getLatestDialog()
        colours.findViewById<LinearLayout>(R.id.color5).performClick()
        val pane5 = context.resources.getColor(R.color.color_pane5)
        // The database keeps the colour resource id rather than the colour value, while both views
        // show the resolved colour.
        assertEquals(R.color.color_pane5, stored("2002").graphColor3)
        assertEquals(pane5, cell(dialog, 2, R.id.tvFieldName).currentTextColor)
        assertEquals(pane5, field(activity, R.id.layoutField3, R.id.tvFieldName).currentTextColor)
    }

    @Test
    fun inheritCopiesAnotherChannelsSettings() {
        withChannels()
        customise1001()
        val db = DBManager(activity)
        // Field 1's alarm is switched off on 1001 so the copied tick can be seen to go.
        db.update(ContentValues().apply { put(db.COLUMN_FIELD1_ALARM, 0) }, db.COLUMN_CHANNEL_ID + "=?", arrayOf("1001"))
        val dialog = openSettings()
        dialog.findViewById<ImageButton>(R.id.btnImport).performClick()
        val inherit = ShadowDialog.getLatestDialog()
        val list = inherit.findViewById<ListView>(R.id.lvChannels)
        // The list offers only the other channel, so 1001 is the single entry.
        assertEquals(1, list.adapter.count)
        assertEquals("Greenhouse(1001)", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        Host.idle()

        // Every sampled setting and the channel alarm flag now match 1001. The open dialog reloads
        // to show 22.0, while the field names stay 2002's own.
        assertEquals(settingsOf(stored("1001")), settingsOf(stored("2002")))
        assertEquals(0, stored("2002").channelAlarm)
        assertEquals("22.0", cell(dialog, 0, R.id.etAlarmMax).text.toString())
        assertEquals("Water temp", cell(dialog, 0, R.id.tvFieldName).text.toString())
        // the reloaded rows clear the ticks the inherited flags turn off, so closing keeps them
        dialog.findViewById<ImageButton>(R.id.btnClose).performClick()
        Host.idle()
        assertEquals(listOf(0, 0), listOf(stored("2002").alarm1, stored("2002").channelAlarm))
    }

    /**
     * Clicks share and expects a chooser around a send intent whose EXTRA_STREAM is the file URI.
     * The dialog is dismissed so a later openSettings gets a fresh one.
     */
    private fun exportSettings(): Uri {
        val dialog = openSettings()
        dialog.findViewById<ImageButton>(R.id.btnShare).performClick()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        dialog.dismiss()
        return share.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun exportWritesTheEightLineSettingsFile() {
        withChannels()
        // Row 0 selects 1001, so the export writes its settings.
        tapRow(activity, 0)
        customise1001()
        val uri = exportSettings()
        // The URI carries the app's own provider authority and is read back through the content
        // resolver.
        assertEquals("com.solvovio.thingspeak.provider", uri.authority)
        val lines = context.contentResolver.openInputStream(uri)!!.bufferedReader().readText().split("\n")
        assertEquals("1001", lines[0])
        assertEquals("-2.5,0.0,0.0,0.0,0.0,0.0,0.0,0.0,", lines[1])
        assertEquals("3,1,1,1,1,1,1,0,", lines[3])
        assertEquals("1,1,0,0,0,0,0,0,", lines[4])
        assertEquals(8, lines.count { it.isNotEmpty() })
        // A copy also lands as field_settings.txt in the app's external Documents directory.
        assertTrue(File(activity.getExternalFilesDir("Documents"), "field_settings.txt").exists())
    }

    /** Export -> import keeps every value; a short or malformed file changes nothing. */
    @Test
    fun importTakesAnExportedFileAndRefusesMalformedOnes() {
        // The export is taken from 1001; then 2002 is selected again as the import target and its
        // settings are noted.
        withChannels()
        tapRow(activity, 0)
        customise1001()
        val uri = exportSettings()
        val text = context.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        tapRow(activity, 1)
        val before = settingsOf(stored("2002"))

        // Writes the content to a cache file and relaunches the main screen with ACTION_VIEW on
        // it, replacing activity for the later checks.
        fun open(content: String) {
            val file = File(context.cacheDir, "import.txt")
            file.writeText(content)
            activity = host.launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get()
        }
        open(text.lines().take(6).joinToString("\n"))
        assertEquals(before, settingsOf(stored("2002")))
        open(text.replace("-20.0,", "x,"))
        assertEquals(before, settingsOf(stored("2002")))
        open(text.replaceFirst("\n1,1,0,", "\n1,z,0,"))
        assertEquals(before, settingsOf(stored("2002")))

        // The real export is accepted: 2002 takes all of 1001's sampled settings, so 38 is now
        // shown with 1001's three decimals.
        activity = host.launchMain(Intent(Intent.ACTION_VIEW, uri)).get()
        assertEquals(settingsOf(stored("1001")), settingsOf(stored("2002")))
        assertEquals("38.000", field(activity, R.id.fieldLayout1, R.id.fieldValue).text.toString())
    }

    companion object {
        /**
         * Index 0 to 7 gives the TableRow for fields 1 to 8.
         */
        val rowIds = arrayOf(R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6, R.id.row7, R.id.row8)
    }
}

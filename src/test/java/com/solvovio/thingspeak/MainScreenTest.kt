/*
 * Robolectric tests that drive MainActivity through its channel list, add, edit and delete
 * dialogs, field panels and alarm button, then check the outcome in DBManager rows, package-named
 * shared preferences, view colours and drawables, the AlarmManager schedule, the MediaPlayer and
 * the Vibrator. Each test gets a new Host built from TestSupport.DATA and a main screen launched
 * through it, and stop shuts Host down afterwards. Channels enter through TestSupport's dialog
 * helpers, which wait for the server answer. Later values are written straight into the database
 * with DBManager.update, followed by updateChannelList so the screen is redrawn from the changed
 * row.
 */
package com.solvovio.thingspeak

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Vibrator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.TestSupport.addChannel
import com.solvovio.thingspeak.TestSupport.addKnownChannel
import com.solvovio.thingspeak.TestSupport.field
import com.solvovio.thingspeak.TestSupport.list
import com.solvovio.thingspeak.TestSupport.row
import com.solvovio.thingspeak.TestSupport.rowText
import com.solvovio.thingspeak.TestSupport.tapRow
import com.solvovio.thingspeak.UI.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Host
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var host: Host
    private lateinit var activity: MainActivity
    /**
     * The Robolectric application, used to read the same package-named preferences and system
     * services that the activity uses.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        host = Host(TestSupport.DATA)
        activity = host.launchMain().get()
    }

    @After
    fun stop() = host.stop()

    /**
     * Returns 0 when the key was never written; the tests expect 0, 10 and 20 without an overflow
     * and 1, 11 and 21 with one.
     */
    private fun alarmType() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getInt("alarmType", 0)

    /**
     * createdFromResId names the drawable resource the background was inflated from, so it can be
     * compared with R.drawable ids.
     */
    private fun alarmIcon() = shadowOf(activity.findViewById<Button>(R.id.btnAlarm).background).createdFromResId

    private fun mediaPlayer(): MediaPlayer {
        // mp is a private field of MainActivity, so it is read by reflection; the cast throws if
        // the field is still null.
        val f = MainActivity::class.java.getDeclaredField("mp")
        f.isAccessible = true
        return f.get(activity) as MediaPlayer
    }

    @Test
    fun startShowsTheListPanelsAndButtons() {
        // With no channels the list holds just two fixed rows, the add-channel row at 0 and a
        // description at 1; each channel adds one row in front of them.
        assertEquals(2, list(activity).adapter!!.itemCount)
        assertEquals(activity.getString(R.string.add_channel), rowText(activity, 0).text.toString())
        assertEquals(activity.getString(R.string.channel_list_desc), rowText(activity, 1).text.toString())
        assertTrue(activity.findViewById<LinearLayout>(R.id.mainLayout).isShown)
        assertEquals(R.drawable.ic_action_volume_up, alarmIcon())
        assertEquals(R.drawable.ic_stat_show_chart,
                shadowOf(activity.findViewById<Button>(R.id.btnShowGraph).background).createdFromResId)
    }

    @Test
    fun addChannelStoresAndListsIt() {
        // addKnownChannel returns only after the row appears, so the server answer is already
        // stored; the row label is the channel name followed by its id in brackets.
        addKnownChannel(activity, "1001", "KEY1")
        assertEquals("Greenhouse(1001)", rowText(activity, 0).text.toString())
        val stored = DBManager(activity).queryGetChannel("1001")!!
        assertEquals("Temperature", stored.fieldName1)
        assertEquals(55f, stored.value2)
        assertEquals("KEY1", stored.api_key)
    }

    @Test
    fun addWithWrongKeyOrNoIdStoresNothingAndTellsTheUser() {
        // A key the server refuses ends in the channel_not_found toast; waitFor polls because that
        // toast comes only after the lookup returns, and nothing is stored.
        addChannel(activity, "1001", "WRONG")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.channel_not_found) }
        assertNull(DBManager(activity).queryGetChannel("1001"))

        // An empty id is refused at once: the toast is already there, the dialog stays open and
        // the list keeps its two fixed rows.
        val dialog = addChannel(activity, "", "KEY1")
        assertEquals(activity.getString(R.string.enter_channel_id), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals(2, list(activity).adapter!!.itemCount)
    }

    @Test
    fun editKeyAndDeleteChannel() {
        addKnownChannel(activity, "1001", "KEY1")
        addKnownChannel(activity, "2002", "KEY2")
        // Selecting 2002 first means the later delete removes the selected channel, which forces
        // the selection to move.
        tapRow(activity, 1)

        // A long press opens the same dialog prefilled for editing; btnAdd then saves the new key
        // over the stored row.
        row(activity, 1).performLongClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("2002", dialog.findViewById<EditText>(R.id.etChannelId).text.toString())
        dialog.findViewById<EditText>(R.id.etApiKey).setText("KEY2B")
        dialog.findViewById<Button>(R.id.btnAdd).performClick()
        Host.idle()
        assertEquals("KEY2B", DBManager(activity).queryGetChannel("2002")!!.api_key)

        row(activity, 1).performLongClick()
        dialog = ShadowDialog.getLatestDialog()
        // Deleting the selected row 1 drops 2002 and leaves three rows, one channel plus the two
        // fixed ones. The selection falls back to index 0, which is saved in preferences and shown
        // on btnChannel as that channel's name.
        dialog.findViewById<Button>(R.id.btnDelete).performClick()
        Host.idle()
        assertNull(DBManager(activity).queryGetChannel("2002"))
        assertEquals(3, list(activity).adapter!!.itemCount)
        assertEquals(0, activity.selectedIndex)
        assertEquals(0, context.getSharedPreferences(context.packageName, 0).getInt("selectedIndex", -1))
        assertEquals("Greenhouse", activity.findViewById<Button>(R.id.btnChannel).text.toString())
    }

    @Test
    fun selectChannelShowsItsFields() {
        addKnownChannel(activity, "1001", "KEY1")
        addKnownChannel(activity, "2002", "KEY2")
        tapRow(activity, 1)

        assertEquals(1, context.getSharedPreferences(context.packageName, 0).getInt("selectedIndex", -1))
        assertEquals("Boiler", activity.findViewById<Button>(R.id.btnChannel).text.toString())
        assertEquals("Water temp", field(activity, R.id.fieldLayout1, R.id.fieldName).text.toString())
        // Values are shown to one decimal place, so 38 becomes 38.0; field 4 shows an empty value.
        assertEquals("38.0", field(activity, R.id.fieldLayout1, R.id.fieldValue).text.toString())
        assertEquals("1.3", field(activity, R.id.fieldLayout2, R.id.fieldValue).text.toString())
        assertEquals("", field(activity, R.id.fieldLayout4, R.id.fieldValue).text.toString())
        // updated_time is stored as a GMT timestamp, and the panel shows it as HH:mm in the
        // default zone. The expected text is therefore parsed in GMT and formatted locally.
        val gmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        gmt.timeZone = TimeZone.getTimeZone("GMT")
        val time = DBManager(activity).queryGetChannel("2002")!!.updated_time
        assertEquals(SimpleDateFormat("HH:mm").format(gmt.parse(time)),
                field(activity, R.id.fieldLayout1, R.id.fieldTime).text.toString())
        // Field 1 of 2002 has its alarm on with bounds 6 to 30, so 38 is red; field 2's alarm is
        // off, so 1.3 stays white.
        assertEquals(Color.RED, field(activity, R.id.fieldLayout1, R.id.fieldValue).currentTextColor)
        assertEquals(Color.WHITE, field(activity, R.id.fieldLayout2, R.id.fieldValue).currentTextColor)
    }

    /** Red needs the channel alarm and the field's alarm on, and a value past (not at) a bound. */
    @Test
    fun overflowRuleAtAndPastBounds() {
        addKnownChannel(activity, "2002", "KEY2")
        tapRow(activity, 0)
        val db = DBManager(activity)
        // Each call writes its pairs into 2002's row on top of all earlier calls, redraws the
        // screen, and reports whether field 1's value (38) is red.
        fun redWith(vararg pairs: Pair<String, Any>): Boolean {
            val values = ContentValues()
            // ContentValues.put has typed overloads, so each value goes to the Int or the Float
            // one; any other type fails the Float cast.
            for ((k, v) in pairs) if (v is Int) values.put(k, v) else values.put(k, v as Float)
            db.update(values, db.COLUMN_CHANNEL_ID + "=?", arrayOf("2002"))
            activity.updateChannelList()
            return field(activity, R.id.fieldLayout1, R.id.fieldValue).currentTextColor == Color.RED
        }
        // Traced with the value 38: a max of 37.9 is passed, so red; a max of 38 is only reached,
        // so white; max 50 with min 38.1 puts the value under the minimum, so red; a min of 38 is
        // only reached, so white.
        assertTrue(redWith(db.COLUMN_FIELD1_ALARM_MAX to 37.9f))
        assertFalse(redWith(db.COLUMN_FIELD1_ALARM_MAX to 38f))
        assertTrue(redWith(db.COLUMN_FIELD1_ALARM_MAX to 50f, db.COLUMN_FIELD1_ALARM_MIN to 38.1f))
        assertFalse(redWith(db.COLUMN_FIELD1_ALARM_MIN to 38f))
        // A min of 40 would be passed, but with the channel alarm off the value stays white. With
        // the channel alarm back on and field 1's alarm off it is still white. Turning field 1's
        // alarm on again makes it red against the min of 40.
        assertFalse(redWith(db.COLUMN_FIELD1_ALARM_MIN to 40f, db.COLUMN_CHANNEL_ALARM to 0))
        assertFalse(redWith(db.COLUMN_CHANNEL_ALARM to 1, db.COLUMN_FIELD1_ALARM to 0))
        assertTrue(redWith(db.COLUMN_FIELD1_ALARM to 1))
    }

    @Test
    fun tapOnDataPanelRefreshesTheChannel() {
        addKnownChannel(activity, "1001", "KEY1")
        tapRow(activity, 0)
        // The server gets a newer entry and a click on the data panel fetches it: 25.54 is shown
        // as 25.5 and 61 as 61.0.
        host.server.addEntry("1001", Instant.now(), "25.54", "61")
        activity.findViewById<LinearLayout>(R.id.mainLayout).performClick()
        Host.waitFor { field(activity, R.id.fieldLayout1, R.id.fieldValue).text.toString() == "25.5" }
        assertEquals("61.0", field(activity, R.id.fieldLayout2, R.id.fieldValue).text.toString())
    }

    @Test
    fun backgroundAlarmRefetchesEveryChannel() {
        addKnownChannel(activity, "1001", "KEY1")
        addKnownChannel(activity, "2002", "KEY2")
        tapRow(activity, 0)
        // Selecting a channel schedules a repeating alarm. Its 300,000 ms interval equals the
        // update time of 5 minutes that the settings dialog shows.
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(5 * 60 * 1000L, alarm.interval)

        host.server.addEntry("1001", Instant.now(), "19", "50")
        host.server.addEntry("2002", Instant.now(), "12", "2")
        // Sending the alarm's PendingIntent acts as the alarm going off. Both channels are fetched
        // again: the selected 1001 is checked on screen and 2002 in the database.
        alarm.operation!!.send()
        Host.waitFor { field(activity, R.id.fieldLayout1, R.id.fieldValue).text.toString() == "19.0" }
        assertEquals(12f, DBManager(activity).queryGetChannel("2002")!!.value1)
        // 2002's new value of 12 lies within its alarm range of 6 to 30, so its row turns white.
        assertEquals(Color.WHITE, rowText(activity, 1).currentTextColor)
    }

    @Test
    fun overflowTurnsListButtonAndAlarmRedAndSounds() {
        addKnownChannel(activity, "1001", "KEY1")
        addKnownChannel(activity, "2002", "KEY2")
        tapRow(activity, 0)

        // 2002's 38 is over its alarm maximum of 30, so its row is red while 1001's is white.
        // btnChannel turns red as well, even though the selected 1001 is in range.
        assertEquals(Color.RED, rowText(activity, 1).currentTextColor)
        assertEquals(Color.WHITE, rowText(activity, 0).currentTextColor)
        val btnChannel = activity.findViewById<Button>(R.id.btnChannel)
        assertEquals(Color.RED, (btnChannel.background as ColorDrawable).color)
        // The overflow moves alarmType from 0 to 1, shows the red sound icon and loops the alarm
        // sound.
        assertEquals(1, alarmType())
        assertEquals(R.drawable.ic_action_volume_up_red, alarmIcon())
        assertTrue(mediaPlayer().isPlaying && mediaPlayer().isLooping)

        // One click moves the mode to 11: the sound stops and the vibrator runs instead.
        activity.findViewById<Button>(R.id.btnAlarm).performClick()
        activity.updateChannelList()
        assertEquals(11, alarmType())
        assertFalse(mediaPlayer().isPlaying)
        val vibrator = shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)

        // back in range: the overflow ends
        val db = DBManager(activity)
        // A maximum of 50 puts 38 back in range: isOverFlow clears, alarmType drops from 11 to 10
        // and the vibration ends.
        db.update(ContentValues().apply { put(db.COLUMN_FIELD1_ALARM_MAX, 50f) }, db.COLUMN_CHANNEL_ID + "=?", arrayOf("2002"))
        activity.updateChannelList()
        assertEquals(0, activity.isOverFlow)
        assertEquals(10, alarmType())
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun alarmButtonCyclesModes() {
        addKnownChannel(activity, "1001", "KEY1")
        val button = activity.findViewById<Button>(R.id.btnAlarm)
        val seen = ArrayList<Int>()
        // Without an overflow, each click reads back the next mode, 10, then 20, then round to 0,
        // and the plain sound icon shows at the end.
        repeat(3) { button.performClick(); seen.add(alarmType()) }
        assertEquals(listOf(10, 20, 0), seen)
        assertEquals(R.drawable.ic_action_volume_up, alarmIcon())

        // Adding 2002 brings the overflow, so the cycle runs 1, 11, 21 and back to 1; one more
        // click reaches 11 and shows the red vibration icon.
        addKnownChannel(activity, "2002", "KEY2")
        seen.clear()
        repeat(3) { seen.add(alarmType()); button.performClick() }
        assertEquals(listOf(1, 11, 21), seen)
        assertEquals(1, alarmType())
        button.performClick()
        assertEquals(R.drawable.ic_action_vibration_red, alarmIcon())
    }
}

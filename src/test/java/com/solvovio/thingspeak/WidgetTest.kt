/*
 * Robolectric tests of the home-screen widget and its activities, plus the main screen's ad line
 * and battery prompt. start adds channels 1001 and 4004, selects 4004 and drains every queued
 * started-activity intent, so started later returns only what a test triggered. Widgets are
 * created through the shadow AppWidgetManager. placeWidget waits for the ad_index key, then runs
 * 1.6 s of the looper for the delayed redraw. Tests steer the widget through package preferences
 * and make it redraw with data_changed broadcasts, clicks or a fired alarm.
 */
package com.solvovio.thingspeak

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.huxq17.handygridview.HandyGridView
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.TestSupport.addKnownChannel
import com.solvovio.thingspeak.TestSupport.row
import com.solvovio.thingspeak.TestSupport.tapRow
import com.solvovio.thingspeak.UI.MainActivity
import com.solvovio.thingspeak.Widget.ChannelSelectPopupActivity
import com.solvovio.thingspeak.Widget.GridViewAdapter
import com.solvovio.thingspeak.Widget.ThinkSpeakWidget
import com.solvovio.thingspeak.Widget.ThinkSpeakWidgetConfigureActivity
import com.solvovio.thingspeak.Widget.WidgetFieldSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import standin.Host
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var host: Host
    private lateinit var mainScreen: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(context)) }

    @Before
    fun start() {
        host = Host(TestSupport.DATA)
        mainScreen = host.launchMain()
        main = mainScreen.get()
        addKnownChannel(main, "1001", "KEY1")
        addKnownChannel(main, "4004", "KEY4")
        tapRow(main, 1)
        // nextStartedActivity removes one queued intent per call; the empty loop ends once none
        // remain.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
    }

    @After
    fun stop() = host.stop()

    private fun prefs() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    private fun placeWidget(): Int {
        val id = widgets.createWidget(ThinkSpeakWidget::class.java, R.layout.think_speak_widget)
        // The widget writes ad_index plus its id when it is first drawn, so that key marks it as
        // ready.
        Host.waitFor { prefs().contains("ad_index$id") }
        afterDelay()
        return id
    }

    /** Lets the widget's delayed redraw run. */
    private fun afterDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

    private fun view(id: Int): View = widgets.getViewFor(id)

    /**
     * The direct children of mainLayout, field rows and ad rows alike, in display order.
     */
    private fun rows(id: Int): List<View> {
        val layout = view(id).findViewById<LinearLayout>(R.id.mainLayout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }
    }

    /**
     * Only rows that have a fieldName view count, each rendered as name=value.
     */
    private fun fields(id: Int) = rows(id).filter { it.findViewById<View>(R.id.fieldName) != null }
            .map { it.findViewById<TextView>(R.id.fieldName).text.toString() + "=" + it.findViewById<TextView>(R.id.fieldValue).text }

    private fun ads(id: Int) = rows(id).filter { it.id == R.id.tvAd }.map { it as TextView }

    /**
     * Idles first so intents from the click are queued; returns null if nothing was started.
     */
    private fun started(): Intent {
        Host.idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /**
     * Sending the next scheduled alarm's PendingIntent acts as the periodic update firing.
     */
    private fun fireAlarm() {
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        alarm.operation!!.send()
    }

    @Test
    fun mainScreenAdRotatesInAndOpensItsLink() {
        val ad = main.findViewById<TextView>(R.id.tvAdvertise)
        val links = mapOf("First ad" to "http://example.com/first", "Second ad" to "https://example.com/second")
        // The ad text rotates, so the test waits until one of the two known ads shows, then
        // expects that ad's own link in an ACTION_VIEW intent.
        Host.waitFor { ad.text.toString() in links }
        ad.performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(links[ad.text.toString()]), view.data)
    }

    @Test
    fun startUpAsksToIgnoreBatteryOptimisation() {
        // Built outside Host. The activity may start several intents, so they are taken in turn
        // until the battery-optimisation request, which must name this package.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var intent = shadowOf(fresh).nextStartedActivity
        while (intent != null && intent.action != android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            intent = shadowOf(fresh).nextStartedActivity
        }
        assertEquals(Uri.parse("package:com.solvovio.thingspeak"), intent!!.data)
    }

    @Test
    fun placedWidgetIsConfiguredAndShowsTheChannel() {
        val id = placeWidget()
        // The configure activity gets the widget id as an extra; Add finishes it with RESULT_OK
        // and returns the same id.
        val configure = Robolectric.buildActivity(ThinkSpeakWidgetConfigureActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        configure.findViewById<EditText>(R.id.appwidget_text).setText("Farm widget")
        configure.findViewById<Button>(R.id.add_button).performClick()
        assertTrue(configure.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        assertEquals(id, shadowOf(configure).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        afterDelay()

        // The header shows the channel's own name, Farm, rather than the typed label; eight fields
        // give one ad row, since 8 % 3 = 2.
        assertEquals("Farm", view(id).findViewById<TextView>(R.id.channelName).text.toString())
        assertEquals(listOf("Soil=3.0", "Air=12.3", "Rain=7.0", "Wind=0.0", "Sun=1.0", "Leaf=2.0", "Pump=3.0", "Tank=4"), fields(id))
        assertEquals(1, ads(id).size)
        assertTrue(view(id).findViewById<TextView>(R.id.updateTime).text.matches(Regex("\\d\\d:\\d\\d")))

        // Without the widget id extra, the configure activity finishes at once.
        val unconfigured = Robolectric.buildActivity(ThinkSpeakWidgetConfigureActivity::class.java).setup().get()
        assertTrue(unconfigured.isFinishing)
    }

    /** Out-of-range values are red; the name turns red, or white on red when another channel overflows. */
    @Test
    fun widgetOverflowColouring() {
        val id = placeWidget()
        val values = rows(id).mapNotNull { it.findViewById<TextView>(R.id.fieldValue) }
        // Field 1 of 4004 is out of range and red, and field 2 is white; the name is red and
        // isOverFlow is stored as 1.
        assertEquals(Color.RED, values[0].currentTextColor)
        assertEquals(Color.WHITE, values[1].currentTextColor)
        val name = view(id).findViewById<TextView>(R.id.channelName)
        assertEquals(Color.RED, name.currentTextColor)
        assertEquals(1, prefs().getInt("isOverFlow", 0))

        // Pointing the widget at index 0, Greenhouse, while 4004 still overflows gives the
        // white-on-red name.
        prefs().edit().putInt(id.toString(), 0).commit()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("data_changed"))
        afterDelay()
        assertEquals("Greenhouse", name.text.toString())
        assertEquals(Color.WHITE, name.currentTextColor)
        assertEquals(Color.RED, (name.background as android.graphics.drawable.ColorDrawable).color)

        // with the main screen left, the widget alone turns the alarm back once all is in range
        mainScreen.pause()
        val db = DBManager(context)
        db.update(ContentValues().apply { put(db.COLUMN_FIELD1_VALUE, 10f) }, db.COLUMN_CHANNEL_ID + "=?", arrayOf("4004"))
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("data_changed"))
        afterDelay()
        assertEquals(0, prefs().getInt("alarmType", -1))
        assertEquals(R.drawable.ic_action_volume_up, shadowOf(view(id).findViewById<ImageButton>(R.id.btnAlarm).drawable).createdFromResId)
    }

    /** The widget's stored channel was deleted: its settings and channel picker still open. */
    @Test
    fun widgetWhoseChannelWasDeletedStillOpensItsScreens() {
        val id = placeWidget()
        // The widget is pointed at index 1, 4004, which is then deleted through the main screen's
        // list.
        prefs().edit().putInt(id.toString(), 1).commit()
        row(main, 1).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDelete).performClick()
        Host.idle()
        afterDelay()

        val settings = openFieldSettings(id)
        // The settings screen opens without a grid adapter, and the picker offers the one
        // remaining channel and stays open.
        assertNull(settings.findViewById<HandyGridView>(R.id.dynamic_grid).adapter)
        val popup = openPicker(id)
        assertEquals(1, popup.findViewById<Spinner>(R.id.spinner).count)
        assertFalse(popup.isFinishing)
    }

    @Test
    fun deletingOneWidgetKeepsTheOthersAlarm() {
        val first = placeWidget()
        val second = placeWidget()
        // mp is a static field of ThinkSpeakWidget, hence get(null); the player held before the
        // deletion is kept to check that it was released.
        val sound = ThinkSpeakWidget::class.java.getDeclaredField("mp")
        sound.isAccessible = true
        val released = sound.get(null) as MediaPlayer
        // The deletion broadcast names only the first widget; the second must still draw Farm
        // afterwards.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, ThinkSpeakWidget::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first))
        Host.idle()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("data_changed"))
        afterDelay()
        assertEquals("Farm", view(second).findViewById<TextView>(R.id.channelName).text.toString())
        // the overflow alarm sounds on a new player, not on the one released with the first widget
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).state)
        assertTrue((sound.get(null) as MediaPlayer).isPlaying)
    }

    /** Ad rows: none for 3 fields, one for 2, two for 1 (fieldCount % 3). */
    @Test
    fun adRowsFollowTheFieldCount() {
        val id = placeWidget()
        // Presets of 3, 2 and 1 fields give 0, 1 and 2 ad rows; each preset is written and the
        // widget redrawn directly before counting.
        for ((preset, adCount) in listOf("0-1-2" to 0, "0-1" to 1, "0" to 2)) {
            prefs().edit().putString("preset_$id", preset).commit()
            ThinkSpeakWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), id, 0)
            afterDelay()
            assertEquals(preset, adCount, ads(id).size)
        }
        // With one field, the two ad rows carry both widget ads, in either order.
        assertEquals(listOf("Widget ad", "Widget ad 2"), ads(id).map { it.text.toString() }.sorted())
    }

    @Test
    fun channelNameOpensThePickerAndTheWidgetFollows() {
        val id = placeWidget()
        val popup = openPicker(id)
        // Choosing entry 0 stores 0 under the widget id and closes the popup; the fired alarm then
        // redraws the widget with Greenhouse.
        popup.findViewById<Spinner>(R.id.spinner).setSelection(0)
        Host.idle()
        assertTrue(popup.isFinishing)
        assertEquals(0, prefs().getInt(id.toString(), -1))
        fireAlarm()
        Host.waitFor { view(id).findViewById<TextView>(R.id.channelName).text.toString() == "Greenhouse" }
    }

    /**
     * Clicking the channel name must start the popup, which is then built from that very intent.
     */
    private fun openPicker(id: Int): ChannelSelectPopupActivity {
        view(id).findViewById<TextView>(R.id.channelName).performClick()
        val intent = started()
        assertEquals(ChannelSelectPopupActivity::class.java.name, intent.component!!.className)
        val popup = Robolectric.buildActivity(ChannelSelectPopupActivity::class.java, intent).setup().get()
        Host.idle()
        return popup
    }

    private fun openFieldSettings(id: Int): WidgetFieldSettingsActivity {
        view(id).findViewById<Button>(R.id.btnFieldSetting).performClick()
        val intent = started()
        assertEquals(WidgetFieldSettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WidgetFieldSettingsActivity::class.java, intent).setup().get()
    }

    /** Long-press an item, then drag it onto another place. */
    private fun drag(grid: HandyGridView, from: Int, to: Int) {
        // Centre of the child view at position p, in the grid's coordinates.
        fun centre(p: Int) = grid.getChildAt(p).let { floatArrayOf(it.left + it.width / 2f, it.top + it.height / 2f) }
        val a = centre(from)
        val b = centre(to)
        val t = SystemClock.uptimeMillis()
        // A down event, then 1000 ms of main looper time so the hold becomes a long press, then
        // the move and the release at the target centre.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, b[0], b[1], 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, b[0], b[1], 0))
        Host.idle()
    }

    @Test
    fun fieldOrderIsDraggedSavedAndShown() {
        val id = placeWidget()
        val settings = openFieldSettings(id)
        assertEquals("Farm", settings.title)
        val grid = settings.findViewById<HandyGridView>(R.id.dynamic_grid)
        drag(grid, 0, 2)
        // Dragging Soil from slot 0 to slot 2 shifts Air and Rain up. Saving writes the original
        // field indices joined by dashes, 1-2-0-3-4-5-6-7.
        assertEquals(listOf("Air", "Rain", "Soil"), (grid.adapter as GridViewAdapter).mDatas.take(3))
        settings.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("1-2-0-3-4-5-6-7", prefs().getString("preset_$id", ""))
        assertTrue(settings.isFinishing)
        // A fired alarm redraws the widget in the saved order.
        fireAlarm()
        Host.waitFor { fields(id).firstOrNull() == "Air=12.3" }
        assertEquals("Soil=3.0", fields(id)[2])
    }

    /** The order string maps to names and back; the shared preset is saved, loaded and reset. */
    @Test
    fun presetSaveLoadAndReset() {
        val id = placeWidget()
        // Each number in a stored order is a field index: 7 is Tank, 0 is Soil, and 9, beyond the
        // eight fields, is listed as Field 9.
        prefs().edit().putString("preset_$id", "7-0-9").commit()
        val settings = openFieldSettings(id)
        val adapter = settings.findViewById<HandyGridView>(R.id.dynamic_grid).adapter as GridViewAdapter
        assertEquals(listOf("Tank", "Soil", "Field 9"), adapter.mDatas)
        val preset = settings.findViewById<Button>(R.id.btnLoadPreset)
        assertEquals(settings.getString(R.string.save_preset), preset.text.toString())
        // Saving keeps only the real fields, 7-0, and switches the button label to load_preset.
        preset.performClick()
        assertEquals("7-0", prefs().getString("preset", ""))
        assertEquals(settings.getString(R.string.load_preset), preset.text.toString())

        // Refresh restores the eight fields in order and clears the shared preset.
        settings.findViewById<Button>(R.id.btnRefresh).performClick()
        assertEquals(listOf("Soil", "Air", "Rain", "Wind", "Sun", "Leaf", "Pump", "Tank"), adapter.mDatas)
        assertEquals("", prefs().getString("preset", ""))
        prefs().edit().putString("preset", "3-1").commit()
        // With tag 1, the next click loads the stored 3-1, giving Wind then Air.
        preset.tag = 1
        preset.performClick()
        assertEquals(listOf("Wind", "Air"), adapter.mDatas)
    }

    @Test
    fun graphButtonOpensTheMainScreenInGraphView() {
        val id = placeWidget()
        // The graph button starts MainActivity with showGraph 1. Launching that intent must load
        // an 8-line graph from channel 4004's path and show Farm.
        view(id).findViewById<ImageButton>(R.id.btnShowGraph).performClick()
        val intent = started()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("showGraph", 0))
        val activity = host.launchMain(intent).get()
        Host.waitFor { activity.graphURL.contains("/channels/4004/") && activity.lineData.getDataSetCount() == 8 }
        assertEquals("Farm", activity.findViewById<Button>(R.id.btnChannel).text.toString())
    }

    @Test
    fun alarmButtonCyclesTheMode() {
        val id = placeWidget()
        val button = view(id).findViewById<ImageButton>(R.id.btnAlarm)
        // Starts at 1 because 4004 overflows; each click steps to 11, then 21, then back to 1,
        // with the icon set for each mode.
        assertEquals(1, prefs().getInt("alarmType", 0))
        val seen = ArrayList<Pair<Int, Int>>()
        repeat(3) {
            button.performClick()
            Host.idle()
            seen.add(prefs().getInt("alarmType", 0) to shadowOf(button.drawable).createdFromResId)
        }
        assertEquals(listOf(11 to R.drawable.ic_action_vibration_red, 21 to R.drawable.ic_action_volume_off_red,
                1 to R.drawable.ic_action_volume_up_red), seen)
    }

    @Test
    fun dataAreaTapAndDataChangedRedrawTheWidget() {
        val id = placeWidget()
        val db = DBManager(context)
        val values = ContentValues()
        // 15.55 is drawn as 15.6 once the data area is tapped.
        values.put(db.COLUMN_FIELD2_VALUE, 15.55f)
        db.update(values, db.COLUMN_CHANNEL_ID + "=?", arrayOf("4004"))
        view(id).findViewById<LinearLayout>(R.id.mainLayout).performClick()
        Host.idle()
        assertEquals("Air=15.6", fields(id)[1])

        values.put(db.COLUMN_FIELD2_VALUE, 9f)
        db.update(values, db.COLUMN_CHANNEL_ID + "=?", arrayOf("4004"))
        // Log entries under this tag count the widget's redraws; the count taken here is the
        // baseline for the broadcast that follows.
        val redraws = ShadowLog.getLogsForTag("Widget received timer").size
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("data_changed"))
        Host.idle()
        assertEquals("Air=9.0", fields(id)[1])
        // one redraw a broadcast, however often the widget was updated before
        assertEquals(redraws + 1, ShadowLog.getLogsForTag("Widget received timer").size)
    }

    @Test
    fun widgetAdRowOpensItsLink() {
        val id = placeWidget()
        // Eight fields leave a single ad row; whichever ad shows, its ACTION_VIEW link must match
        // that ad's text.
        val ad = ads(id).single()
        ad.performClick()
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.data.toString(), intent.data.toString().matches(Regex("https?://example.com/w[12]")))
        assertEquals(if (ad.text == "Widget ad") "http://example.com/w1" else "https://example.com/w2", intent.data.toString())
    }
}

/*
 * Robolectric tests of the chart screen. Host serves five entries for channel 3003, and each test
 * adds two channels and taps the first row. The tests then draw the graph and check the request
 * URLs, the scaled series, the colours, the period dialog, the time bar and the CSV export. draw
 * clears lineData and waits until no call is running and eight series exist, so every assertion
 * sees a finished redraw.
 */
package com.solvovio.thingspeak

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.TestSupport.addKnownChannel
import com.solvovio.thingspeak.TestSupport.field
import com.solvovio.thingspeak.TestSupport.tapRow
import com.solvovio.thingspeak.UI.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Host
import java.text.SimpleDateFormat
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class GraphTest {
    private lateinit var host: Host
    private lateinit var activity: MainActivity
    private val context: Context = RuntimeEnvironment.getApplication()
    /** Start of a 10-minute bucket half an hour ago; the entries below fall into three buckets. */
    private val base = Instant.ofEpochSecond(System.currentTimeMillis() / 1000 / 600 * 600 - 1800)

    @Before
    fun start() {
        // Entries at 1, 4, 5, 12 and 21 minutes after base fall into three ten-minute buckets
        // holding 10, 20, 60, then 30, then 50, so their averages are 30, 30 and 50.
        host = Host(TestSupport.DATA)
        host.server.addEntry("3003", base.plusSeconds(60), "10")
        host.server.addEntry("3003", base.plusSeconds(240), "20")
        host.server.addEntry("3003", base.plusSeconds(300), "60")
        host.server.addEntry("3003", base.plusSeconds(720), "30")
        host.server.addEntry("3003", base.plusSeconds(1260), "50")
        activity = host.launchMain().get()
        // The tests expect 3003 at row 0, so the URL checks below name channel 3003 and key KEY3.
        addKnownChannel(activity, "3003", "KEY3")
        addKnownChannel(activity, "1001", "KEY1")
        tapRow(activity, 0)
    }

    @After
    fun stop() = host.stop()

    /**
     * Dataset index i is field i+1.
     */
    private fun set(i: Int) = activity.lineData.getDataSetByIndex(i) as LineDataSet

    private fun ys(i: Int) = (0 until set(i).entryCount).map { set(i).getEntryForIndex(it).y }

    private fun draw(action: () -> Unit) {
        // Starting from an empty LineData ensures the wait's count of eight comes from the new
        // drawing and not from the previous one.
        activity.lineData = com.github.mikephil.charting.data.LineData()
        action()
        // the toggle asks twice (drawGraph and the list refresh); wait for every answer
        Host.waitFor { activity.client.dispatcher().runningCallsCount() == 0 && activity.lineData.getDataSetCount() == 8 }
    }

    private fun showGraph() = draw { activity.findViewById<Button>(R.id.btnShowGraph).performClick() }

    private fun prefs() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    @Test
    fun graphToggleDrawsEightScaledSeries() {
        showGraph()
        assertTrue(activity.findViewById<LineChart>(R.id.chart).isShown)
        // The default graph settings give ten-minute averages over one day.
        assertTrue(activity.graphURL.endsWith("/channels/3003/feeds.json?api_key=KEY3&average=10&days=1"))
        // averages 30, 30, 50 of graph range 0..40
        assertEquals(listOf(75f, 75f, 125f), ys(0))
        assertEquals(context.resources.getColor(R.color.color_pane1), set(0).color)
        // Fields 2 to 8 have no values, so every entry falls back to its graph min and scales to
        // 0.
        for (i in 1..7) assertEquals(listOf(0f, 0f, 0f), ys(i))
        assertEquals(activity.lineChartView.data, activity.lineData)
    }

    @Test
    fun graphViewStaysAfterLeavingAndReturning() {
        // A second launch; pausing and resuming it redraws, and the graph view must still be
        // showing afterwards.
        val controller = host.launchMain()
        activity = controller.get()
        showGraph()
        draw { controller.pause().resume() }
        // isDataView is 0 while the graph is showing, as the visible chart confirms.
        assertEquals(0, activity.isDataView)
        assertTrue(activity.findViewById<LineChart>(R.id.chart).isShown)
    }

    @Test
    fun screenOpenedForGraphDrawsTheGivenChannel() {
        // The extras open the screen straight into the graph of the list's second channel, 1001.
        val intent = Intent(context, MainActivity::class.java).putExtra("showGraph", 1).putExtra("selectedChannel", 1)
        activity = host.launchMain(intent).get()
        Host.waitFor { activity.graphURL.contains("/channels/1001/") && activity.lineData.getDataSetCount() == 8 }
        assertEquals("Greenhouse", activity.findViewById<Button>(R.id.btnChannel).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<LineChart>(R.id.chart).visibility)
    }

    @Test
    fun tappingAFieldPanelHidesAndShowsItsSeries() {
        showGraph()
        val panel = activity.findViewById<LinearLayout>(R.id.layoutField1)
        // The tap hides field 1: its series turns transparent and graphShow1 is stored as 0.
        panel.performClick()
        assertEquals(Color.TRANSPARENT, set(0).color)
        assertEquals(0, DBManager(activity).queryGetChannel("3003")!!.graphShow1)

        // A fresh activity reads the stored flag, so the series starts hidden; a second tap
        // restores both the colour and the flag.
        activity = host.launchMain().get()
        showGraph()
        assertEquals(Color.TRANSPARENT, set(0).color)
        activity.findViewById<LinearLayout>(R.id.layoutField1).performClick()
        assertEquals(context.resources.getColor(R.color.color_pane1), set(0).color)
        assertEquals(1, DBManager(activity).queryGetChannel("3003")!!.graphShow1)
    }

    /** Scaling into 0..100 between the graph bounds, and the time bar's way back. */
    @Test
    fun timeBarShowsTheValuesAtTheTouchedPoint() {
        val db = DBManager(activity)
        val values = ContentValues()
        // With bounds -10..40, 30 maps to (30+10)/50*100 = 80 and 50 maps to 120.
        values.put(db.COLUMN_FIELD1_GRAPH_MIN, -10f)
        values.put(db.COLUMN_FIELD1_GRAPH_MAX, 40f)
        db.update(values, db.COLUMN_CHANNEL_ID + "=?", arrayOf("3003"))
        activity.updateChannelList()
        showGraph()
        listOf(80f, 80f, 120f).zip(ys(0)).forEach { (e, a) -> assertEquals(e, a, 0.001f) }

        val chart = activity.findViewById<LineChart>(R.id.chart)
        val now = SystemClock.uptimeMillis()
        // A touch at the right edge highlights the last bucket, 50, which the time bar scales back
        // from 120; moving to the middle picks the 30 bucket.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.width - 1f, 10f, 0))
        assertEquals("50.0", field(activity, R.id.layoutField1, R.id.tvFieldValue).text.toString())
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, chart.width / 2f, 10f, 0))
        assertEquals("30.0", field(activity, R.id.layoutField1, R.id.tvFieldValue).text.toString())
        val marker = chart.marker.findViewById<TextView>(R.id.tvMarkerTime)
        // The marker shows the middle bucket's time, base plus ten minutes, as HH:mm because the
        // period is a day.
        assertEquals(SimpleDateFormat("HH:mm").format(java.util.Date(base.plusSeconds(600).toEpochMilli())), marker.text.toString())
    }

    @Test
    fun periodDialogSavesAndRedraws() {
        showGraph()
        activity.findViewById<Button>(R.id.btnPeriod).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // The choices are period index 3, type index 1 and scale index 4, which the button text
        // and the URL confirm as week, median and 60.
        dialog.findViewById<Spinner>(R.id.spinnerPeriod).setSelection(3)
        dialog.findViewById<Spinner>(R.id.spinnerType).setSelection(1)
        dialog.findViewById<Spinner>(R.id.spinnerScale).setSelection(4)
        // Idling before the close lets the selections take effect; the close then saves them and
        // redraws.
        Host.idle()
        draw { dialog.findViewById<ImageButton>(R.id.btnClose).performClick() }
        assertEquals("week-median-60", activity.findViewById<Button>(R.id.btnPeriod).text.toString())
        assertTrue(activity.graphURL.endsWith("&median=60&days=7"))
        assertEquals("week", prefs().getString("period", ""))

        activity.findViewById<Button>(R.id.btnPeriod).performClick()
        dialog = ShadowDialog.getLatestDialog()
        val count = dialog.findViewById<EditText>(R.id.etResults)
        // The result count field shows only for period index 5, the fixed result count.
        assertEquals(View.GONE, count.visibility)
        dialog.findViewById<Spinner>(R.id.spinnerPeriod).setSelection(5)
        Host.idle()
        assertEquals(View.VISIBLE, count.visibility)
        count.setText("2")
        draw { dialog.findViewById<ImageButton>(R.id.btnClose).performClick() }
        // With a result count, the window is results=2 instead of a number of days.
        assertTrue(activity.graphURL.endsWith("&median=60&results=2"))
    }

    /** Each period gives its window; an unknown one falls back to the last hour. */
    @Test
    fun periodMapsToTheRequestWindow() {
        showGraph()
        val expected = mapOf("hour" to "minutes=60", "half day" to "minutes=720", "day" to "days=1",
                "week" to "days=7", "month" to "days=30", "results" to "results=15", "year" to "minutes=60")
        for ((period, window) in expected) {
            // Each period is written to prefs and drawGraph rebuilds both URLs, which must carry
            // the same window.
            prefs().edit().putString("period", period).putString("resultsCount", "15").commit()
            activity.drawGraph()
            // The period is passed as the message, so a failure names the case.
            assertTrue(period, activity.graphURL.endsWith("&average=10&$window"))
            assertTrue(period, activity.csvURL.contains("/feeds.csv?api_key=KEY3&average=10&$window"))
        }
    }

    /** The stand-in's summaries for the first bucket (10, 20, 60), as the graph shows them. */
    @Test
    fun summariesShownByTheGraph() {
        showGraph()
        val expected = mapOf("average" to 30f, "median" to 20f, "sum" to 90f, "timescale" to 10f)
        for ((type, value) in expected) {
            prefs().edit().putString("period", "hour").putString("valueType", type).commit()
            draw { activity.onPeriodSettingUpdated() }
            // Each summary is checked after scaling by value/40*100, e.g. median 20 gives 50 and
            // sum 90 gives 225.
            assertEquals(type, value / 40 * 100, ys(0)[0])
        }
        prefs().edit().putString("valueType", "average").putString("valueScale", "daily").commit()
        draw { activity.onPeriodSettingUpdated() }
        // A daily scale folds the half hour of entries into a single point.
        assertEquals(1, set(0).entryCount)
    }

    @Test
    fun exportSharesTheCsvOfTheWindow() {
        showGraph()
        // The CSV is written on the network thread, so the test polls the started activities until
        // the chooser appears.
        activity.findViewById<Button>(R.id.btnDataExport).performClick()
        var chooser: Intent? = null
        Host.waitFor { chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            chooser?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the send intent, which carries the file's content URI.
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.solvovio.thingspeak.provider", uri.authority)
        val csv = context.contentResolver.openInputStream(uri)!!.bufferedReader().readText().trim().lines()
        assertEquals("created_at,entry_id,field1", csv[0])
        // The last column of each row is field1 per ten-minute bucket, 30, 30 and 50, the same
        // values the graph shows.
        assertEquals(listOf("30", "30", "50"), csv.drop(1).map { it.substringAfterLast(",") })
    }
}

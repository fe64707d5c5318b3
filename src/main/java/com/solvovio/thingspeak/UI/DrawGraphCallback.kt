/*
 * The OkHttp callback for the graph request. It runs on the network thread: it parses the feeds
 * JSON, appends entries to the caller's eight lists and builds one LineDataSet per field. It then
 * hands the LineData to MainActivity on the UI thread. Failures and unreadable answers end through
 * tellUser on the UI thread.
 */
package com.solvovio.thingspeak.UI

import android.graphics.Color
import android.view.View
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Turns the feeds of the chosen period into the eight series of the chart. Each value is scaled
 * into 0..100 between its field's graph min and max (onSlidingTimeBar reverses this), every feed
 * gives one entry in each series at the same x, and the entry carries the feed's time as its label.
 */
class DrawGraphCallback(private val activity: MainActivity,
                        private val graphMaxs: Array<Float>, private val graphMins: Array<Float>,
                        entriesCh1: ArrayList<Entry>, entriesCh2: ArrayList<Entry>, entriesCh3: ArrayList<Entry>,
                        entriesCh4: ArrayList<Entry>, entriesCh5: ArrayList<Entry>, entriesCh6: ArrayList<Entry>,
                        entriesCh7: ArrayList<Entry>, entriesCh8: ArrayList<Entry>,
                        private val period: String?, private val channel: Channel,
                        private val graphShows: Array<Int>, private val graphColors: Array<Int>) : Callback {

    /**
     * Indexed 0..7 to match graphMins, graphMaxs, graphShows and graphColors; these lists belong
     * to the caller and are appended to, not cleared.
     */
    private val entries = arrayOf(entriesCh1, entriesCh2, entriesCh3, entriesCh4,
            entriesCh5, entriesCh6, entriesCh7, entriesCh8)

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { activity.tellUser(R.string.network_error) }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body()?.string()
        // A body that is not JSON or has no feeds array, such as the -1 answer to a wrong key,
        // ends as channel not found.
        val feeds = try {
            JSONObject(body).getJSONArray("feeds")
        } catch (e: JSONException) {
            activity.runOnUiThread { activity.tellUser(R.string.channel_not_found) }
            return
        }

        // Feed times are parsed as GMT, while labelFormat uses the device's default zone, so
        // labels show local time.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        inputFormat.timeZone = TimeZone.getTimeZone("GMT")
        // Longer periods need the date in the label: a day shows only HH:mm, while a week, a month
        // or a fixed result count shows MM-dd HH:mm.
        val labelFormat = SimpleDateFormat(if (period == "week" || period == "month" || period == "results") "MM-dd HH:mm" else "HH:mm")

        // x is the feed's index, not its time, so all eight series share the same x values and the
        // marker reads the time from the label.
        for (n in 0 until feeds.length()) {
            val feed = feeds.getJSONObject(n)
            val label = labelFormat.format(inputFormat.parse(feed.getString("created_at")))
            for (i in 0..7) {
                // A missing or non-numeric value falls back to graphMin and scales to 0. With
                // bounds 0..40, a value of 30 gives 30/40*100 = 75 and 50 gives 125, since nothing
                // is clamped.
                val value = feed.optString("field" + (i + 1)).toFloatOrNull() ?: graphMins[i]
                entries[i].add(Entry(n.toFloat(), (value - graphMins[i]) / (graphMaxs[i] - graphMins[i]) * 100, label))
            }
        }

        val fieldNames = arrayOf(channel.fieldName1, channel.fieldName2, channel.fieldName3, channel.fieldName4,
                channel.fieldName5, channel.fieldName6, channel.fieldName7, channel.fieldName8)
        val dataSets = ArrayList<ILineDataSet>()
        for (i in 0..7) {
            val set = LineDataSet(entries[i], fieldNames[i])
            // A hidden field keeps its entries but is drawn transparent, so dataset indices stay
            // aligned with the fields; graphColors holds colour resource ids, which are resolved
            // here.
            set.color = if (graphShows[i] == 1) activity.resources.getColor(graphColors[i]) else Color.TRANSPARENT
            dataSets.add(set)
        }

        // Chart views are changed only on the UI thread; lineData is also kept on the activity,
        // where the time bar and the tests read it.
        activity.runOnUiThread {
            activity.lineData = LineData(dataSets)
            activity.lineChartView.data = activity.lineData
            activity.lineChartView.invalidate()
            activity.spinKitView.visibility = View.GONE
        }
    }
}

/*
 * Shows the stored channels, the latest eight field values of the selected channel and a line
 * chart of its history, and raises sound or vibration alarms when an enabled field leaves its
 * configured range. updateChannelList reloads channels from DBManager, recomputes each channel's
 * overflow flag and appends two placeholder rows (id -1 to add a channel, id -2 blank). It then
 * refreshes the channel button, the alarm state and the field views. Network work shares one
 * OkHttpClient, and its results come back through callback classes that are handed this activity.
 * Shared preferences under the package name hold selectedIndex, alarmType and the graph period
 * settings, which several methods read. isDataView picks between the data view (1) and the graph
 * view (0) and is seeded from the "showGraph" intent extra.
 */
package com.solvovio.thingspeak.UI

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.ybq.android.spinkit.SpinKitView
import com.google.firebase.analytics.FirebaseAnalytics
import com.solvovio.thingspeak.AlarmReceiver
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.OnItemClickListener
import com.solvovio.thingspeak.R
import com.solvovio.thingspeak.addOnItemClickListener
import com.solvovio.thingspeak.TimebarMarkerView
import com.solvovio.thingspeak.UI.Dialogs.ChannelAddDialog
import com.solvovio.thingspeak.UI.Dialogs.FieldSettingsDialog
import com.solvovio.thingspeak.UI.Dialogs.GraphSettingsDialog
import com.solvovio.thingspeak.UI.Dialogs.PeriodSettingsDialog

import io.fabric.sdk.android.Fabric

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimeZone
import kotlin.concurrent.fixedRateTimer

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the callback interfaces of the channel, field, graph and period dialogs, so those
 * dialogs report changes back through onChannelCreated, onFieldSettingsUpdated,
 * onGraphSettingUpdated and onPeriodSettingUpdated. It also implements the chart's value-selection
 * listener and the adapter's long-click listener.
 */
class MainActivity : AppCompatActivity(), ChannelAdapter.OnItemLongClickListener, ChannelAddDialog.DialogCallback
        ,FieldSettingsDialog.DialogCallback,GraphSettingsDialog.DialogCallback,OnChartValueSelectedListener,PeriodSettingsDialog.DialogCallback {


    // Reassigned with a fresh DBManager in importData, updateChannelList and the graph-field click
    // handler, and closed again after each use. Its column-name constants are also read by
    // initGraphView.
    lateinit var dbManager: DBManager
    lateinit var channelAdapter: ChannelAdapter
    lateinit var channelAddDialog: ChannelAddDialog
    lateinit var fieldSettingsDialog: FieldSettingsDialog
    // The eight graph-panel field boxes, in field order. Both initGraphView and updateGraphShows
    // rebuild this array.
    lateinit var layoutGraphFields:Array<LinearLayout>
    val RECEIVER = "receiver"
    // Stored channels in the order queryAll returns them, followed by the add row (id -1) and the
    // blank row (id -2). The adapter is built over this same list instance, so the in-place clear
    // and add calls show up after notifyDataSetChanged.
    private var listChannel = ArrayList<Channel>()
    private var bFirstOpen:Boolean=true

    // Written on the OkHttp callback thread from the ad response's "result_data", and read by the
    // ad timer and the ad click handlers. It stays null until a response with result_code 0
    // arrives.
    var adArray:JSONArray?=null
    // Index of the ad the timer last picked, which the ad click handlers open.
    var adIndex:Int=0

    private lateinit var mainLayout: LinearLayout
    private lateinit var fieldsLayout:LinearLayout
    private lateinit var mp:MediaPlayer
    lateinit var spinKitView:SpinKitView
    lateinit var lineChartView:LineChart

    // The chart data that onSlidingTimeBar and the graph-field click handler read by dataset index
    // 0..7. Dataset i is therefore taken to belong to field i.
    var lineData:LineData= LineData()
    private lateinit var btnChannel:Button
    private lateinit var btnAlarm:Button
    private lateinit var btnExport: Button

    // Position in listChannel, not a channel id. It is persisted under "selectedIndex" and must
    // point at a stored channel for the field views and importData to make sense.
    var selectedIndex:Int=0
    // 1 when at least one stored channel has an alarm-enabled field outside its range.
    // updateChannelList recomputes it and playAlarm reads it.
    var isOverFlow:Int=0
    lateinit private var processTimer: AlarmManager
    lateinit private var vibratorService: Vibrator
    lateinit private var pendingIntent: PendingIntent
    lateinit private var myRecyclerView:RecyclerView
    val SHOW_RESULT = 123
    lateinit private var dataChangeReceiver:BroadcastReceiver
    lateinit private var adTimer:Timer
    lateinit private var uiTimer:Timer
    lateinit private var btnPeriod:Button
    lateinit var tvAdvertise:TextView
    lateinit private var btnAdvertise:Button
    // 1 for the data view and 0 for the graph view. It is computed as 1 minus the "showGraph"
    // extra, so showGraph=1 gives 0 (graph view) and a missing extra gives 1.
    var isDataView:Int=1

    // One client is shared by the ad, channel, graph and export requests.
    val client = OkHttpClient()

    // graphURL and csvURL are built together by drawGraph. exportData does nothing while csvURL is
    // still empty, so an export needs a graph to have been requested first.
    var graphURL =""
    var csvURL =""
    var adURL ="http://ads.example/com/api/?chk_id=thinkspeak"

    lateinit private var firebaseAnalytics:FirebaseAnalytics

    companion object {
        // the channel server every channel request goes to
        var serverURL = "https://api.thingspeak.com"
    }

    // The order of calls matters. initUI creates the views and channelAdapter that
    // updateChannelList and initSideLayout use, and vibratorService and mp must exist before
    // updateChannelList reaches playAlarm.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there is no action bar, the !! throws before setFlags runs. The full-screen flag is
        // then skipped as well, and the exception is swallowed.
        try {
            supportActionBar!!.hide()
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }catch (e:NullPointerException){

        }

        setContentView(R.layout.activity_chart)
        // dbManager must be set before initUI, because initUI calls initGraphView, which reads the
        // column-name constants from it.
        dbManager = DBManager(this)
        dbManager.closeDB()
        // Example: an intent carrying showGraph=1 opens straight into the graph view.
        isDataView= 1 - intent.getIntExtra("showGraph",0)
        initUI()
        initSideLayout()
        initChart()

        // In graph view, the "selectedChannel" extra overrides the stored selection. The default
        // of 0 means a missing extra selects the first row.
        selectedIndex = getSharedPreferences(this.packageName, Context.MODE_PRIVATE).getInt("selectedIndex",0)
        if(isDataView==0) {
            selectedIndex = intent.getIntExtra("selectedChannel", 0)
            Log.d("selectedChannel",selectedIndex.toString())

        }

        // vibratorService and mp are created before updateChannelList, whose playAlarm call uses
        // both.
        vibratorService = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        Log.d("resID",this.resources.getIdentifier("alarm", "raw", getPackageName()).toString())
        this.mp = MediaPlayer.create(this.getApplicationContext(), R.raw.alarm)
        // The ad request runs asynchronously, so adArray is usually still null when the first
        // timer tick fires.
        showAD()
        updateChannelList()
        // Creates dataChangeReceiver here. onResume, which always follows onCreate, is what
        // registers it.
        initBackgroundTimer()


        Fabric.with(this, Crashlytics())
        // On API 23 and above, this opens the system screen that asks to exempt the app from
        // battery optimizations, and it does so every time onCreate runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + this.getPackageName())
            startActivity(intent)
        }


        // This runs after updateChannelList, because importData indexes
        // listChannel[selectedIndex].
        handleIntent()

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Device model, OS release and SDK level are logged as a single "select_content" analytics
        // event.
        val selectContent = Bundle().apply {
            putString("Device_Model", Build.MODEL)
            putString("Device_OS_Version", Build.VERSION.RELEASE)
            putInt("Device_SDK_Version", Build.VERSION.SDK_INT)
        }
        firebaseAnalytics.logEvent("select_content", selectContent)


    }




    // Handles an intent that carries a content URI by reading the whole stream as UTF-8 text and
    // passing it to importData. It returns silently when there is no URI or when opening or
    // reading fails.
    private fun handleIntent() {
        val data = intent.data

        if (data == null) {
            return
        }

        var inputContents: String? = null

        try {
            // use closes the stream once reading finishes, including when reading throws.
            inputContents = contentResolver.openInputStream(data).use { getStringFromInputStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (inputContents == null)
            return


        System.out.print(inputContents)
        importData(inputContents)
    }



    fun importData(inputContents: String){
        var fieldContent: List<String> = inputContents.split("\n")

        // Splits on "\n" only. A file with fewer than eight lines, including an empty string, is
        // ignored without any message.
        if(fieldContent.size < 8)
            return

        var alarmMinData: List<String> = fieldContent[1].split(",")
        var alarmMaxData: List<String> = fieldContent[2].split(",")
        var roundData: List<String> = fieldContent[3].split(",")
        var alarmData: List<String> = fieldContent[4].split(",")
        var colorData: List<String> = fieldContent[5].split(",")
        var graphMinData: List<String> = fieldContent[6].split(",")
        var graphMaxData: List<String> = fieldContent[7].split(",")

        if(alarmMinData.size<8 || alarmMaxData.size<8 || roundData.size<8 || alarmData.size<8
                || colorData.size<8 || graphMinData.size<8 || graphMaxData.size<8)
            return

        // A new DBManager is opened here and closed on every path out of the method below this
        // point.
        dbManager = DBManager(this)

        val valueAlarmMins = arrayOf(dbManager.COLUMN_FIELD1_ALARM_MIN, dbManager.COLUMN_FIELD2_ALARM_MIN,
                dbManager.COLUMN_FIELD3_ALARM_MIN, dbManager.COLUMN_FIELD4_ALARM_MIN,
                dbManager.COLUMN_FIELD5_ALARM_MIN, dbManager.COLUMN_FIELD6_ALARM_MIN,
                dbManager.COLUMN_FIELD7_ALARM_MIN, dbManager.COLUMN_FIELD8_ALARM_MIN)

        val valueAlarmMaxs = arrayOf(dbManager.COLUMN_FIELD1_ALARM_MAX, dbManager.COLUMN_FIELD2_ALARM_MAX,
                dbManager.COLUMN_FIELD3_ALARM_MAX, dbManager.COLUMN_FIELD4_ALARM_MAX,
                dbManager.COLUMN_FIELD5_ALARM_MAX, dbManager.COLUMN_FIELD6_ALARM_MAX,
                dbManager.COLUMN_FIELD7_ALARM_MAX, dbManager.COLUMN_FIELD8_ALARM_MAX)

        val valueAlarms = arrayOf(dbManager.COLUMN_FIELD1_ALARM, dbManager.COLUMN_FIELD2_ALARM,
                dbManager.COLUMN_FIELD3_ALARM, dbManager.COLUMN_FIELD4_ALARM,
                dbManager.COLUMN_FIELD5_ALARM, dbManager.COLUMN_FIELD6_ALARM,
                dbManager.COLUMN_FIELD7_ALARM, dbManager.COLUMN_FIELD8_ALARM)

        val valueRounds = arrayOf(dbManager.COLUMN_FIELD1_ROUND, dbManager.COLUMN_FIELD2_ROUND,
                dbManager.COLUMN_FIELD3_ROUND, dbManager.COLUMN_FIELD4_ROUND,
                dbManager.COLUMN_FIELD5_ROUND, dbManager.COLUMN_FIELD6_ROUND,
                dbManager.COLUMN_FIELD7_ROUND, dbManager.COLUMN_FIELD8_ROUND)
        var values = ContentValues()
        try {
            // Alarm min, alarm max and round values are stored as the raw strings from the file.
            // Only the alarm flag is parsed here.
            for(i in 0..7){
                values.put(valueAlarmMins[i], alarmMinData[i] )
                values.put(valueAlarmMaxs[i], alarmMaxData[i] )
                // An empty alarm value leaves that column out of the update, so the stored flag
                // stays as it was.
                if(alarmData[i].isNotEmpty())
                // A non-numeric flag such as "on" throws NumberFormatException and aborts the
                // whole import.
                values.put(valueAlarms[i], alarmData[i].toInt())
                values.put(valueRounds[i], roundData[i] )
            }
        } catch (e: NumberFormatException) {
            dbManager.closeDB()
            return
        }


        val valueGraphClrs = arrayOf(dbManager.COLUMN_FIELD1_COLOR, dbManager.COLUMN_FIELD2_COLOR,
                dbManager.COLUMN_FIELD3_COLOR, dbManager.COLUMN_FIELD4_COLOR,
                dbManager.COLUMN_FIELD5_COLOR, dbManager.COLUMN_FIELD6_COLOR,
                dbManager.COLUMN_FIELD7_COLOR, dbManager.COLUMN_FIELD8_COLOR)
        val valueGraphMins = arrayOf(dbManager.COLUMN_FIELD1_GRAPH_MIN, dbManager.COLUMN_FIELD2_GRAPH_MIN,
                dbManager.COLUMN_FIELD3_GRAPH_MIN, dbManager.COLUMN_FIELD4_GRAPH_MIN,
                dbManager.COLUMN_FIELD5_GRAPH_MIN, dbManager.COLUMN_FIELD6_GRAPH_MIN,
                dbManager.COLUMN_FIELD7_GRAPH_MIN, dbManager.COLUMN_FIELD8_GRAPH_MIN)
        val valueGraphMaxs = arrayOf(dbManager.COLUMN_FIELD1_GRAPH_MAX, dbManager.COLUMN_FIELD2_GRAPH_MAX,
                dbManager.COLUMN_FIELD3_GRAPH_MAX, dbManager.COLUMN_FIELD4_GRAPH_MAX,
                dbManager.COLUMN_FIELD5_GRAPH_MAX, dbManager.COLUMN_FIELD6_GRAPH_MAX,
                dbManager.COLUMN_FIELD7_GRAPH_MAX, dbManager.COLUMN_FIELD8_GRAPH_MAX)


        // Colors are parsed as Int and graph ranges as Float. Because there is no emptiness check
        // here, an empty value in these lines aborts the import.
        try {
            for(i in 0..7) {
                values.put(valueGraphClrs[i], colorData[i].toInt() )
                values.put(valueGraphMins[i], graphMinData[i].toFloat() )
                values.put(valueGraphMaxs[i], graphMaxData[i].toFloat() )
            }
        } catch (e: NumberFormatException) {
            dbManager.closeDB()
            return
        }

        System.out.print(values)

        // Only the row whose channel id matches the selected channel is updated. If the selection
        // sits on a placeholder row, no row matches, the count is 0 and the failure toast appears.
        val updateCount = dbManager.update(values, dbManager.COLUMN_CHANNEL_ID + "=?", arrayOf(listChannel[selectedIndex].id.toString()))

        if (updateCount > 0) {
            // Reloads the list so the new alarm ranges, colors and rounding show up, and so
            // overflow is recomputed.
            onFieldSettingsUpdated()
        } else {
            Toast.makeText(this, "Fail to Update Field Settings!", Toast.LENGTH_LONG).show()
        }

        dbManager.closeDB()


    }




    // Shown when opening or reading the chosen settings file throws IOException in
    // onActivityResult.
    private fun tellUserThatCouldntOpenFile() {
        Toast.makeText(this, "Can't open file", Toast.LENGTH_SHORT).show()
    }


    // Decodes the stream as UTF-8 in chunks of up to 4096 chars until read returns -1, and returns
    // the joined text. The stream is not closed here; handleIntent closes it through use.
    @Throws(IOException::class)
    fun getStringFromInputStream(inputfile: InputStream?): String {

        val buffer = CharArray(4096)
        val inputStreamReader = InputStreamReader(inputfile, "UTF8")
        val out = StringWriter()

        var count = inputStreamReader.read(buffer)
        while (-1 != count) {
            out.write(buffer, 0, count)
            count = inputStreamReader.read(buffer)
        }

        return out.toString()
    }


    // Fetches the ad list asynchronously. The callback runs on an OkHttp worker thread, so it only
    // stores adArray and leaves view updates to the ad timer, which uses runOnUiThread.
    fun showAD(){



        val request = Request.Builder()
                .url(adURL)
                .build()


        client.newCall(request).enqueue(object : Callback {

            // Network failures are only printed, and adArray keeps whatever it held before.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {



                // Reads the entire body as a string, or gives null when there is no body.
                val responseText = response.body()?.string()

                println(responseText)
                // A body of exactly "-1", including the quote characters, is treated as "no ads"
                // and is not parsed.
                if(responseText!="\"-1\"") {


                    try {

                        val obj = JSONObject(responseText)

                        val resultCode = obj.getInt("result_code")
                        // Only result_code 0 replaces adArray. Any other code, or a JSONException,
                        // leaves the previous list in place.
                        if(resultCode==0) {
                            adArray = obj.getJSONArray("result_data")


                        }


                    } catch (e: JSONException) {

                    }


                }


            }
        })
    }



    // Re-reads the selection on every resume. In graph view, the "selectedChannel" extra wins
    // unless it is missing or negative. Example: no extra gives -1, which falls back to the stored
    // "selectedIndex".
    override fun onResume() {
        super.onResume()
        this.selectedIndex = getSharedPreferences(this.packageName, Context.MODE_PRIVATE).getInt("selectedIndex",0)
        if(isDataView==0) {
            selectedIndex = intent.getIntExtra("selectedChannel",-1)
            Log.d("Act_sChannel",selectedIndex.toString())
            if(selectedIndex<=-1)
                selectedIndex = getSharedPreferences(this.packageName, Context.MODE_PRIVATE).getInt("selectedIndex",0)
        }
        // Re-derived from the intent here. The view toggle in initSideLayout writes the extra
        // back, so the mode chosen there survives a pause.
        isDataView= 1 - intent.getIntExtra("showGraph",0)
        // Rotates the advertisement shown in the data view
        adTimer = fixedRateTimer("ad-timer", false, 500, 6000) {
            // Copies adArray into a local, since the network thread may replace the field between
            // the check and the reads.
            val ads = adArray
            if (ads != null && ads.length() > 0) {
                // Picks a random position from 0 to length-1. With 3 ads, for example, adIndex
                // becomes 0, 1 or 2, and the click handlers open that same ad.
                adIndex = (0..(ads.length()-1)).random()

                val jsonObject = ads.getJSONObject(adIndex)
                // Views may only be touched on the UI thread, so the title update is posted there.
                runOnUiThread(Runnable {
                    tvAdvertise.setText(jsonObject.getString("title"))

                    // In graph view, this keeps mainLayout hidden on every tick.
                    if(isDataView==0){
                        mainLayout.visibility= View.GONE
                    }
                })
            }
        }

        val filter = IntentFilter("data_changed")
        // Reloads channels from the database each time the activity returns to the foreground.
        updateChannelList();
        // Registered here and unregistered in onPause, so "data_changed" broadcasts are only
        // received while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataChangeReceiver,
                filter);

        // The same call also appears in initBackgroundTimer, updateWidget and
        // onFieldSettingsUpdated.
        AlarmReceiver.setAlarm(true, this);




    }


    // Stops ad rotation and broadcast delivery while the activity is in the background. Both are
    // set up again in onResume.
    override fun onPause() {
        super.onPause()
        adTimer.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangeReceiver);
    }

    fun initBackgroundTimer(){

        // JobResultReceiver is given this activity and becomes the receiver that onResume
        // registers for "data_changed".
        dataChangeReceiver = JobResultReceiver(this)
        AlarmReceiver.setAlarm(true, this);
    }



    // The tens digit of alarmType picks the output, with 0 for sound, 1 for vibration and 2 for
    // muted, matching the icons. A units digit of 1 marks an active alarm and shows the red icon.
    // Example: 11 shows the red vibration icon. Any other value leaves the background unchanged.
    fun updateAlarmButton(){

        if(this.getAlarmType() == 0){
            btnAlarm.setBackgroundResource(R.drawable.ic_action_volume_up)
        } else if(this.getAlarmType() == 1){
            btnAlarm.setBackgroundResource(R.drawable.ic_action_volume_up_red)
        } else if(this.getAlarmType() == 10){
            btnAlarm.setBackgroundResource(R.drawable.ic_action_vibration)
        } else if(this.getAlarmType() == 11) {
            btnAlarm.setBackgroundResource(R.drawable.ic_action_vibration_red)
        } else if(this.getAlarmType() == 20){
            btnAlarm.setBackgroundResource(R.drawable.ic_action_volume_off)
        } else if(this.getAlarmType() == 21) {
            btnAlarm.setBackgroundResource(R.drawable.ic_action_volume_off_red)
        }
    }

    // Returns 0 (sound, no active alarm) when nothing is stored yet.
    fun getAlarmType():Int{
        val sharedPref = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        return sharedPref.getInt("alarmType",0)
    }

    // Finds the views, wires the click handlers, builds the channel adapter and applies the
    // initial visibility for isDataView. It must run before initSideLayout, initChart and
    // updateChannelList, which use the views and the adapter it sets up.
    fun initUI(){
        mainLayout = findViewById<LinearLayout>(R.id.mainLayout)
        fieldsLayout = findViewById<LinearLayout>(R.id.fieldsLayout)
        lineChartView = findViewById<LineChart>(R.id.chart)
        btnPeriod = findViewById<Button>(R.id.btnPeriod)
        btnExport = findViewById<Button>(R.id.btnDataExport)
        btnAdvertise = findViewById<Button>(R.id.btnAdvertise)
        tvAdvertise = findViewById<TextView>(R.id.tvAdvertise)
        // Makes the ad button blink by fading its alpha from 0 to 1 and back, endlessly.
        var anim =  AlphaAnimation(0.0f, 1.0f)
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        btnAdvertise.startAnimation(anim);



        spinKitView = findViewById<SpinKitView>(R.id.spin_kit)
        spinKitView.visibility = View.GONE

        // Tapping the data area re-fetches the newest single entry for the selected channel.
        // Placeholder rows (id -1 or -2) are skipped.
        mainLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {


                if (selectedIndex > -1) {
                    if (listChannel[selectedIndex].id!! > -1) {

                        // Example: channel id 123 with key K gives serverURL +
                        // "/channels/123/feeds.json?results=1&api_key=K".
                        var url = serverURL + "/channels/" + listChannel[selectedIndex].id + "/feeds.json?results=1&api_key=" + listChannel[selectedIndex].api_key


                        val request = Request.Builder()
                                .url(url)
                                .tag(listChannel[selectedIndex].id)
                                .build()
                        getChannelData(request)

                    }
                }
            }
        })

        // The period dialog is not cancelable, so Back or a tap outside does not dismiss it.
        btnPeriod.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {


                val dialog = PeriodSettingsDialog(this@MainActivity)

                dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setCancelable(false)

                // Show the dialog
                dialog.show()
            }
        })


        // Export uses the CSV URL from the most recent drawGraph call.
        btnExport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {



                exportData()
            }
        })

        btnAdvertise.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var jsonObject:JSONObject? = adArray?.getJSONObject(adIndex)
                if(jsonObject==null)
                    return

                val url = jsonObject.getString("ntcr_url")
                if(url==null)
                    return

                val decodedHtmlUrl = URLDecoder.decode(url, "UTF-8")
                var newHtmlUrl = decodedHtmlUrl
                if (!decodedHtmlUrl.startsWith("http://") && !decodedHtmlUrl.startsWith("https://")) {
                    newHtmlUrl = "http://$decodedHtmlUrl"
                }

                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse(newHtmlUrl))
                startActivity(i)
            }
        })
        // Tapping the ad text does the same as tapping the ad button.
        tvAdvertise.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var jsonObject:JSONObject? = adArray?.getJSONObject(adIndex)
                if(jsonObject==null)
                    return

                val url = jsonObject.getString("ntcr_url")
                if(url==null)
                    return

                val decodedHtmlUrl = URLDecoder.decode(url, "UTF-8")
                var newHtmlUrl = decodedHtmlUrl
                if (!decodedHtmlUrl.startsWith("http://") && !decodedHtmlUrl.startsWith("https://")) {
                    newHtmlUrl = "http://$decodedHtmlUrl"
                }

                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse(newHtmlUrl))
                startActivity(i)
            }
        })

        // The data view shows mainLayout and the ad views, while the graph view shows the fields,
        // chart, period and export buttons. btnShowGraph in initSideLayout toggles the same sets,
        // so both places must change together.
        val btnShowGraph = findViewById<Button>(R.id.btnShowGraph)
        if(isDataView==1) {
            fieldsLayout.visibility = View.GONE
            lineChartView.visibility = View.GONE
            btnPeriod.visibility = View.GONE
            btnExport.visibility = View.GONE
            btnAdvertise.visibility = View.VISIBLE
            tvAdvertise.visibility = View.VISIBLE
            mainLayout.visibility = View.VISIBLE

            btnShowGraph.setBackgroundResource(R.drawable.ic_stat_show_chart)
        } else {
            fieldsLayout.visibility = View.VISIBLE
            lineChartView.visibility = View.VISIBLE
            btnExport.visibility = View.VISIBLE
            btnPeriod.visibility = View.VISIBLE
            btnAdvertise.visibility = View.GONE
            tvAdvertise.visibility = View.GONE
            mainLayout.visibility = View.GONE

            btnShowGraph.setBackgroundResource(R.drawable.ic_stat_view_module)
        }

        myRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        btnChannel = findViewById<Button>(R.id.btnChannel)
        btnAlarm = findViewById<Button>(R.id.btnAlarm)

        // Shows or hides the channel list each time it is tapped.
        btnChannel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (myRecyclerView.getVisibility() == View.GONE){
                    myRecyclerView.visibility = View.VISIBLE

                }else{
                    myRecyclerView.visibility = View.GONE

                }

            }
        })
        updateAlarmButton()
        // Cycles the alarm mode while keeping the units digit: 0→10→20→0 and 1→11→21→1. Moving to
        // vibration gives a 300 ms test buzz, moving to sound plays the alarm once without
        // looping, and vibration or mute pauses any playing sound. These previews only happen when
        // no alarm is active.
        btnAlarm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var sharedPref = this@MainActivity.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                var editor = sharedPref.edit()
                if (getAlarmType() == 0) {
                    editor.putInt("alarmType", 10)
                    vibratorService.vibrate(300)
                    if (mp.isPlaying()) {
                        mp.pause()

                    }
                } else if (getAlarmType() == 1) {
                    editor.putInt("alarmType", 11)
                } else if (getAlarmType() == 10) {
                    editor.putInt("alarmType", 20)
                    if (mp.isPlaying()) {
                        mp.pause()
                    }
                } else if (getAlarmType() == 11) {
                    editor.putInt("alarmType", 21)
                } else if (getAlarmType() == 20) {
                    editor.putInt("alarmType", 0)
                    mp.setLooping(false)
                    mp.start()
                } else if (getAlarmType() == 21) {
                    editor.putInt("alarmType", 1)
                }
                // commit writes synchronously, so the getAlarmType calls below already see the new
                // mode.
                editor.commit()
                // With an active alarm, playAlarm applies the new mode right away. It only acts
                // when isOverFlow is 1.
                if (getAlarmType() == 1 || getAlarmType() == 11 || getAlarmType() == 21) {
                    playAlarm()
                }
                updateAlarmButton()
                updateWidget()
            }
        })

        val layoutManager = LinearLayoutManager(this)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        myRecyclerView.setLayoutManager(layoutManager)

        // Tapping the add row (id -1) opens an empty channel dialog. Tapping a stored channel
        // makes it the persisted selection and refreshes the views, and tapping the blank row (id
        // -2) only triggers the redraw below.
        myRecyclerView.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {

                if (listChannel[position].id!! == -1) {
                    val dialog = ChannelAddDialog(this@MainActivity)

                    // Set transparent background
                    dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                    dialog.setCancelable(false)

                    // Show the dialog
                    dialog.show()
                }else if (listChannel[position].id!! > -1) {
                    selectedIndex = position;
                    var sharedPref = this@MainActivity.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                    var editor = sharedPref.edit()
                    editor.putInt("selectedIndex", selectedIndex)
                    editor.commit()
                    setSelectedChannel();
                    showChannelData(listChannel[position])
                    updateWidget()

                }
                // Runs for every click, whatever row was tapped.
                channelAdapter.notifyDataSetChanged()
            }
        })

        // The adapter receives listChannel itself, so it reflects every later change to that list
        // once it is notified.
        channelAdapter = ChannelAdapter(listChannel, this)
        myRecyclerView.setAdapter(channelAdapter)

        // Attaches the graph-field click handlers. It relies on dbManager having been assigned
        // before initUI.
        initGraphView();
        val sharedPref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // Defaults are "day", "average" and "10", so the button shows "day-average-10" until the
        // period is changed.
        val period =  sharedPref.getString("period", "day")
        val valueType =  sharedPref.getString("valueType", "average")
        val valueScale =  sharedPref.getString("valueScale", "10")

        btnPeriod.text = period+"-"+valueType+"-"+valueScale

    }

    fun updateWidget(){
        AlarmReceiver.setAlarm(true, this);

    }

    // Returns true at once when read access is already granted. Otherwise it starts a request with
    // code 3 and returns false, and the user's answer arrives later in onRequestPermissionsResult.
    fun isReadStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {

                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 3)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }

    // Works like the read check, but requests write access with code 2.
    fun isWriteStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {

                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }

    // Codes 2 and 3 match the write and read requests. The grant result is read into a local and
    // no further action follows, so a caller finds out the outcome by checking again.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                val b = grantResults[0] == PackageManager.PERMISSION_GRANTED
            }
            3 -> {
                val b = grantResults[0] == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    // Sets the channel button's title and colors. It shows white on red when some other channel is
    // overflowing, red on black when only the selected one is, and white on black otherwise. It
    // then refreshes the graph field labels and highlights, redraws the graph in graph view, and
    // passes the combined overflow state to setAlarmRed.
    fun setSelectedChannel(){


        btnChannel.setText( listChannel[selectedIndex].name );
        var bOverflow:Int = 0
        // Stops at the first channel other than the selected one whose overflow is 1.
        for((index, channel) in listChannel.withIndex()){

            if(channel.overflow==1 && index != selectedIndex){
                bOverflow=1
                break
            }
        }


        if(bOverflow==1){
            btnChannel.setTextColor(Color.WHITE);
            btnChannel.setBackgroundColor(Color.RED);
        } else if(listChannel[selectedIndex].overflow==1) {
            btnChannel.setTextColor(Color.RED);
            btnChannel.setBackgroundColor(Color.BLACK);
            // Marks the alarm active even though only the selected channel is out of range.
            bOverflow=1
        }else{
            btnChannel.setTextColor(Color.WHITE);
            btnChannel.setBackgroundColor(Color.BLACK);
        }
        this.updateGraphFields()
        this.updateGraphShows()
        if(isDataView==0)
        this.drawGraph()


        // This overrides the setAlarmRed(isOverFlow) call that updateChannelList makes just before
        // calling this method.
        this.setAlarmRed(bOverflow)
    }

    // Sets the units digit of alarmType to isRed and keeps the mode digit. Example: 10 with isRed
    // 1 becomes 11, and 21 with isRed 0 becomes 20. A value whose digit already matches is
    // rewritten unchanged.
    fun setAlarmRed(isRed:Int){

        var sharedPref = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        var editor = sharedPref.edit()
        if (isRed==1) {
            if (getAlarmType() == 0) {
                editor.putInt("alarmType", 1)
            } else if (getAlarmType() == 10) {
                editor.putInt("alarmType", 11)
            } else if (getAlarmType() == 20) {
                editor.putInt("alarmType", 21)
            }
        } else {
            if (getAlarmType() == 1) {
                editor.putInt("alarmType", 0)
            } else if (getAlarmType() == 11) {
                editor.putInt("alarmType", 10)
            } else if (getAlarmType() == 21) {
                editor.putInt("alarmType", 20)
            }
        }
        editor.commit()
        updateAlarmButton()
    }

    // Fills the eight data-view boxes for the given channel. Each box gets the field name, the
    // value rounded to that field's number of decimals, and the update time as HH:mm. A value
    // shows red when the channel alarm and the field alarm are both 1 and the value lies outside
    // the range from alarmMin to alarmMax.
    fun showChannelData(channel: Channel){

        val fieldLayouts = arrayOf(R.id.fieldLayout1, R.id.fieldLayout2,
                R.id.fieldLayout3, R.id.fieldLayout4,
                R.id.fieldLayout5, R.id.fieldLayout6,
                R.id.fieldLayout7, R.id.fieldLayout8)
        val fieldNames = arrayOf(channel.fieldName1, channel.fieldName2,
                channel.fieldName3, channel.fieldName4,
                channel.fieldName5, channel.fieldName6,
                channel.fieldName7, channel.fieldName8)
        val fieldValues = arrayOf(channel.value1, channel.value2,
                channel.value3, channel.value4,
                channel.value5, channel.value6,
                channel.value7, channel.value8)
        val fieldRounds = arrayOf(channel.round1, channel.round2,
                channel.round3, channel.round4,
                channel.round5, channel.round6,
                channel.round7, channel.round8)

        val fieldAlarms = arrayOf(channel.alarm1, channel.alarm2,
                channel.alarm3, channel.alarm4,
                channel.alarm5, channel.alarm6,
                channel.alarm7, channel.alarm8)

        val fieldAlarmMins = arrayOf(channel.alarmMin1, channel.alarmMin2,
                channel.alarmMin3, channel.alarmMin4,
                channel.alarmMin5, channel.alarmMin6,
                channel.alarmMin7, channel.alarmMin8)
        val fieldAlarmMaxs = arrayOf(channel.alarmMax1, channel.alarmMax2,
                channel.alarmMax3, channel.alarmMax4,
                channel.alarmMax5, channel.alarmMax6,
                channel.alarmMax7, channel.alarmMax8)

        var time:String=""
        for(i in 0..7) {
            val field = findViewById<LinearLayout>(fieldLayouts[i])
            val fieldName =  field.findViewById<TextView>(R.id.fieldName)
            val fieldValue=  field.findViewById<TextView>(R.id.fieldValue)
            val fieldTime=  field.findViewById<TextView>(R.id.fieldTime)

            var value = fieldValues[i]
            // Every field shows the same channel update time.
            time = channel.updated_time
            if(time.isNotEmpty()) {
                // The update time is parsed as GMT and formatted in the device's default zone.
                // Example: "...T14:05:00" shows "16:05" on a device set to UTC+2. Trailing text
                // after the seconds, such as a "Z", is ignored by parse.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                val outputFormat = SimpleDateFormat("HH:mm");
                inputFormat.timeZone = TimeZone.getTimeZone("GMT");
                val date = inputFormat.parse(time);
                fieldTime.text = outputFormat.format(date);
            }


            if(fieldNames[i].isNotEmpty()) {
                // Builds the format from the field's decimals. Example: a round value of 2 gives
                // "%.2f", which turns 3.14159 into "3.14", using the default locale's decimal
                // separator.
                fieldValue.text = ("%." + fieldRounds[i] + "f").format(value)
            } else{
                // A field with no name is treated as unused, so its value and time are blanked.
                fieldValue.text = ""
                fieldTime.text = ""
            }


            // Both bounds are exclusive. A value equal to alarmMin or alarmMax stays white.
            if( channel.channelAlarm == 1 && fieldAlarms[i]==1 && (fieldValues[i] < fieldAlarmMins[i] || fieldValues[i] > fieldAlarmMaxs[i])){
                fieldValue.setTextColor(Color.RED)
            } else {
                fieldValue.setTextColor(Color.WHITE);
            }

            fieldName.text = fieldNames[i];
        }

    }
    // Rebuilds listChannel from the database and recomputes each channel's overflow flag and the
    // global isOverFlow. It then appends the two placeholder rows, notifies the adapter, and
    // refreshes the alarm state, selection and field views before applying the alarm output.
    fun updateChannelList(){


        spinKitView.visibility = View.VISIBLE
        // ChannelListUpdateThread is started with this activity before the list is rebuilt, while
        // the loading spinner is showing.
        ChannelListUpdateThread(this).start()
        listChannel.clear();
        this.isOverFlow = 0

        dbManager = DBManager(this)
        val channels = dbManager.queryAll()
        for (channel in channels) {
            val fieldValues = arrayOf(channel.value1, channel.value2,
                    channel.value3, channel.value4,
                    channel.value5, channel.value6,
                    channel.value7, channel.value8)
            val fieldAlarmMins = arrayOf(channel.alarmMin1, channel.alarmMin2,
                    channel.alarmMin3, channel.alarmMin4,
                    channel.alarmMin5, channel.alarmMin6,
                    channel.alarmMin7, channel.alarmMin8)
            val fieldAlarmMaxs = arrayOf(channel.alarmMax1, channel.alarmMax2,
                    channel.alarmMax3, channel.alarmMax4,
                    channel.alarmMax5, channel.alarmMax6,
                    channel.alarmMax7, channel.alarmMax8)
            val fieldAlarms = arrayOf(channel.alarm1, channel.alarm2,
                    channel.alarm3, channel.alarm4,
                    channel.alarm5, channel.alarm6,
                    channel.alarm7, channel.alarm8)

            // Reset on every load, so a channel that is back in range loses its flag.
            channel.overflow = 0;
            for(i in 0..7){
                if(fieldValues[i].toDouble() < fieldAlarmMins[i].toDouble() || fieldValues[i].toDouble() > fieldAlarmMaxs[i].toDouble()){
                    if ( channel.channelAlarm == 1 && fieldAlarms[i]==1 ) {
                        channel.overflow = 1;
                        this.isOverFlow = 1
                        break
                    }
                }
            }
            listChannel.add(channel);
        }
        dbManager.closeDB();

        // The add row (id -1) uses the localized label, and the blank row (id -2) follows it. The
        // list therefore always holds at least two entries, and a size above 2 means at least one
        // stored channel.
        var add_channel = this.resources.getString(R.string.add_channel)
        var channel = Channel(-1,  add_channel, "")
        listChannel.add(channel);
        var empty = Channel(-2,  "", "")
        listChannel.add(empty);

        channelAdapter.notifyDataSetChanged()

        // setSelectedChannel, called next, calls setAlarmRed again with its own overflow result.
        this.setAlarmRed(isOverFlow)
        this.setSelectedChannel()
        if(listChannel.size>1)
        showChannelData(listChannel[selectedIndex])

        // Runs last, after alarmType's units digit has been brought up to date.
        this.playAlarm()

    }

    // Picks the alarm output from isOverFlow and alarmType. Overflow with type 1 loops the sound
    // and stops vibration. Overflow with type 11 pauses the sound and vibrates for 50000 ms. Any
    // other type, including 21 (muted), or no overflow, pauses the sound and cancels vibration.
    fun playAlarm(){
        if(isOverFlow==1){

            if (getAlarmType() == 1) {
                vibratorService.cancel()
                mp.setLooping(true);
                mp.start()
            } else if (getAlarmType() == 11) {

                if (mp.isPlaying()) {
                    mp.pause()
                }
                vibratorService.vibrate(50000)
            }else {
                if (mp.isPlaying()) {
                    mp.pause()
                }
                vibratorService.cancel()
            }
        }else{
            if (mp.isPlaying()) {
                mp.pause()
            }
            vibratorService.cancel()
        }

    }

    // Wires the buttons for the view toggle and the graph settings.
    fun initSideLayout(){

        val btnShowGraph = findViewById<Button>(R.id.btnShowGraph)

        // Swaps between the data view and the graph view. The graph branch sets isDataView to 0
        // before calling drawGraph, because drawGraph returns early in data view.
        btnShowGraph.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if(isDataView==1) {

                    isDataView=0
                    fieldsLayout.visibility = View.VISIBLE
                    lineChartView.visibility = View.VISIBLE
                    btnPeriod.visibility = View.VISIBLE
                    btnExport.visibility = View.VISIBLE
                    btnAdvertise.visibility= View.GONE
                    tvAdvertise.visibility= View.GONE
                    mainLayout.visibility= View.GONE

                    drawGraph()

                    btnShowGraph.setBackgroundResource(R.drawable.ic_stat_view_module)

                } else {
                    isDataView=1
                    fieldsLayout.visibility = View.GONE
                    lineChartView.visibility = View.GONE
                    btnPeriod.visibility = View.GONE
                    btnExport.visibility = View.GONE
                    // Hides the spinner when leaving the graph view, so a pending graph load
                    // leaves no spinner on the data view.
                    spinKitView.visibility = View.GONE
                    btnAdvertise.visibility= View.VISIBLE
                    tvAdvertise.visibility= View.VISIBLE
                    mainLayout.visibility= View.VISIBLE

                    btnShowGraph.setBackgroundResource(R.drawable.ic_stat_show_chart)
                }
                // onResume takes the view mode from the intent, so it keeps the one chosen here
                intent.putExtra("showGraph", 1 - isDataView)

                // Reloads channels so the view just shown gets fresh values.
                updateChannelList()

            }
        })


        val btnFieldSetting = findViewById<Button>(R.id.btnFieldSetting)

        btnFieldSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // A size above 2 means at least one stored channel exists beyond the two
                // placeholder rows. With no stored channel, a toast is shown instead of the
                // dialog.
                if(listChannel.size>2) {
                    val dialog = GraphSettingsDialog(this@MainActivity)

                    // Set transparent background
                    dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                    dialog.setChannel(listChannel[selectedIndex])
                    dialog.setCancelable(false)

                    // Show the dialog
                    dialog.show()
                } else {
                    Toast.makeText(this@MainActivity, this@MainActivity.resources.getString(R.string.please_select_channel), Toast.LENGTH_LONG).show()
                }
            }
        })


    }

    // Shows the spinner, starts ChannelDataThread and enqueues the request with a
    // GetChannelDataCallback that holds this activity and the request.
    fun getChannelData(request:Request){
        spinKitView.visibility = View.VISIBLE
        ChannelDataThread(this ).start()


        client.newCall(request).enqueue(GetChannelDataCallback(this,request))

    }





    // A non-negative id means a channel was saved, so its newest entry is fetched. Any other value
    // reloads the list. If the selection then lands on the add row, it moves back one place and is
    // persisted. Example: with three stored channels and index 2 selected, a list reduced to two
    // channels puts index 2 on the add row, so the selection becomes 1.
    override fun onChannelCreated(channelID: Int, api_key: String) {
        if(channelID>-1){
            var url = serverURL + "/channels/" + channelID + "/feeds.json?results=1&api_key=" + api_key


            val request = Request.Builder()
                    .url(url)
                    .tag(channelID)
                    .build()

            getChannelData(request)

        }

        else {
            updateChannelList()
            if( selectedIndex>0 &&  listChannel[selectedIndex].id==-1) {
                this.selectedIndex=this.selectedIndex-1;
                var sharedPref = this@MainActivity.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                var editor = sharedPref.edit()
                editor.putInt("selectedIndex", selectedIndex)
                editor.commit()
                updateWidget()
            }
            this.setSelectedChannel()


        }
    }
    // Reloads the channel list, shows the selected channel's data, and repeats the
    // AlarmReceiver.setAlarm call.
    override fun onFieldSettingsUpdated() {



        updateChannelList()

        showChannelData(listChannel[selectedIndex])
        AlarmReceiver.setAlarm(true, this);

    }

    // The blank row returns false, leaving the long click unconsumed. The add row opens an empty
    // channel dialog, and a stored channel opens the dialog pre-filled through setChannel.
    override fun onItemLongClicked(position: Int): Boolean {
        val id = listChannel[position].id
        if(id!! == -2)
            return false

        val dialog = ChannelAddDialog(this)

        // Set transparent background
        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if(id > -1){
            dialog.setChannel(listChannel[position])
        }
        dialog.setCancelable(false)

        // Show the dialog
        dialog.show()

        return true
    }

    // Updates the graph panel's name and value labels for the selected channel. graphColor values
    // are color resource ids, which is why getColor is applied to them. Shown fields whose color
    // is color_pane7 get white text instead.
    fun updateGraphFields(){
        var channel = listChannel[selectedIndex]
        val layoutIds = arrayOf(R.id.layoutField1, R.id.layoutField2,
                R.id.layoutField3, R.id.layoutField4,
                R.id.layoutField5, R.id.layoutField6,
                R.id.layoutField7, R.id.layoutField8)
        val fieldNames = arrayOf(channel.fieldName1, channel.fieldName2,
                channel.fieldName3, channel.fieldName4,
                channel.fieldName5, channel.fieldName6,
                channel.fieldName7, channel.fieldName8)
        val fieldValues = arrayOf(channel.value1, channel.value2,
                channel.value3, channel.value4,
                channel.value5, channel.value6,
                channel.value7, channel.value8)
        val fieldRounds = arrayOf(channel.round1, channel.round2,
                channel.round3, channel.round4,
                channel.round5, channel.round6,
                channel.round7, channel.round8)


        val fieldShows = arrayOf(channel.graphShow1, channel.graphShow2,
                channel.graphShow3, channel.graphShow4,
                channel.graphShow5, channel.graphShow6,
                channel.graphShow7, channel.graphShow8)

        val fieldColors = arrayOf(channel.graphColor1, channel.graphColor2,
                channel.graphColor3, channel.graphColor4,
                channel.graphColor5, channel.graphColor6,
                channel.graphColor7, channel.graphColor8)

        for(i in 0..7) {
            val field = findViewById<LinearLayout>(layoutIds[i])
            val fieldName =  field.findViewById<TextView>(R.id.tvFieldName)
            val fieldValue=  field.findViewById<TextView>(R.id.tvFieldValue)
            if(fieldNames[i].isNotEmpty()) {
                fieldName.text =  fieldNames[i]
                fieldValue.text = ("%." + fieldRounds[i] + "f").format(fieldValues[i] )
            } else{
                fieldName.text =  ""
                fieldValue.text = ""
            }
            fieldName.setTextColor(resources.getColor(fieldColors[i]))
            fieldValue.setTextColor(resources.getColor(fieldColors[i]))
            if( fieldShows[i]==1 && fieldColors[i]==R.color.color_pane7) {
                fieldName.setTextColor(resources.getColor(R.color.white))
                fieldValue.setTextColor(resources.getColor(R.color.white))
            }
        }
    }

    // Disables double-tap zoom, clears the description, attaches TimebarMarkerView as the marker,
    // hides the axis labels and the legend, and puts the X axis at the bottom.
    fun initChart(){
        lineChartView.setDoubleTapToZoomEnabled(false)

        val description = Description()
        description.text=""

        lineChartView.setDescription(description);

        val markerView = TimebarMarkerView(this, R.layout.custom_marker)
        lineChartView.setMarker(markerView);



        val leftAxis = lineChartView.axisLeft
        leftAxis.setDrawLabels(false)
        leftAxis.setDrawAxisLine(false);
        val rightAxis = lineChartView.axisRight
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);

        val xl = lineChartView.xAxis;
        xl.setDrawGridLines(false);
        xl.position = XAxis.XAxisPosition.BOTTOM

        // The left axis is fixed at 0 to 100. onSlidingTimeBar maps y back to real units as
        // graphMin + y·(graphMax − graphMin)/100, so plotted values are percentages of each
        // field's graph range.
        var yAxis = lineChartView.getAxisLeft();
        yAxis.axisMinimum = 0f; // this replaces setStartAtZero(true)
        yAxis.axisMaximum = 100f;

        val l = lineChartView.getLegend()
        l.setEnabled(false);
    }

    // Downloads the CSV for the last graphed range through ExportDataCallback. With no csvURL yet,
    // it only flashes the spinner and returns.
    fun exportData(){

        spinKitView.visibility = View.VISIBLE

        if(csvURL.isEmpty()) {
            spinKitView.visibility = View.GONE
            return
        }

        val request = Request.Builder()
                .url(csvURL)
                .build()


        client.newCall(request).enqueue(ExportDataCallback(this))

    }
    // Requests the selected channel's history and hands it, along with the eight empty entry lists
    // and the channel's graph ranges, show flags and colors, to DrawGraphCallback. It does nothing
    // in data view or when the selection is a placeholder row.
    fun drawGraph(){



        if(isDataView==1)
            return


        if(listChannel[selectedIndex].id!! <= -1)
            return


        val sharedPref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val period =  sharedPref.getString("period", "day")
        val valueType =  sharedPref.getString("valueType", "average")
        val valueScale =  sharedPref.getString("valueScale", "10")
        val resultsCount =  sharedPref.getString("resultsCount", "60")


        val entriesCh1 = ArrayList<Entry>()
        val entriesCh2 = ArrayList<Entry>()
        val entriesCh3 = ArrayList<Entry>()
        val entriesCh4 = ArrayList<Entry>()
        val entriesCh5 = ArrayList<Entry>()
        val entriesCh6 = ArrayList<Entry>()
        val entriesCh7 = ArrayList<Entry>()
        val entriesCh8 = ArrayList<Entry>()

        spinKitView.visibility = View.VISIBLE

        val channel = listChannel[selectedIndex]

        // Maps the period to a query unit and count: hour→minutes=60, half day→minutes=720,
        // day→days=1, week→days=7, month→days=30, results→results=resultsCount. Any other value
        // falls back to minutes=60.
        var unitTime = "results"
        var nSummaryParam:Int = 60
        if(period=="hour"){
            unitTime = "minutes"
            nSummaryParam=60
        } else if(period=="half day"){
            unitTime = "minutes"
            nSummaryParam=720
        } else if(period=="day"){
            unitTime = "days"
            nSummaryParam=1
        } else if(period=="week"){
            unitTime = "days"
            nSummaryParam=7
        } else if(period=="month"){
            unitTime = "days"
            nSummaryParam=30
        } else if(period=="results"){
            unitTime = "results"
            nSummaryParam=resultsCount.toInt()
        } else {
            unitTime = "minutes"
            nSummaryParam=60
        }

        // Example: channel 123, key K, "average", "10" and "week" give
        // ".../channels/123/feeds.json?api_key=K&average=10&days=7". The CSV URL uses the same
        // query against feeds.csv.
        graphURL = serverURL + "/channels/" + channel.id + "/feeds.json?api_key=" + channel.api_key + "&" + valueType + "=" + valueScale + "&" + unitTime + "=" + nSummaryParam
        csvURL = serverURL + "/channels/" + channel.id + "/feeds.csv?api_key=" + channel.api_key + "&" + valueType + "=" + valueScale + "&" + unitTime + "=" + nSummaryParam

        val graphMaxs = arrayOf(channel.graphMax1, channel.graphMax2,
                channel.graphMax3, channel.graphMax4,
                channel.graphMax5, channel.graphMax6,
                channel.graphMax7, channel.graphMax8)
        val graphMins = arrayOf(channel.graphMin1, channel.graphMin2,
                channel.graphMin3, channel.graphMin4,
                channel.graphMin5, channel.graphMin6,
                channel.graphMin7, channel.graphMin8)

        val graphColors = arrayOf(channel.graphColor1, channel.graphColor2,
                channel.graphColor3, channel.graphColor4,
                channel.graphColor5, channel.graphColor6,
                channel.graphColor7, channel.graphColor8)

        val graphShows = arrayOf(channel.graphShow1, channel.graphShow2,
                channel.graphShow3, channel.graphShow4,
                channel.graphShow5, channel.graphShow6,
                channel.graphShow7, channel.graphShow8)


        val request = Request.Builder()
                .url(graphURL)
                .build()


        client.newCall(request).enqueue(DrawGraphCallback(this,graphMaxs,  graphMins,
                entriesCh1, entriesCh2, entriesCh3,
            entriesCh4, entriesCh5, entriesCh6,
            entriesCh7, entriesCh8,period,channel, graphShows, graphColors))

    }

    // Chart selection changes cause no action here.
    override fun onValueSelected(e: Entry, h: Highlight) {


    }
    override fun onNothingSelected() {

    }
    // Shows each field's real value at chart x. For each of the eight datasets, it takes the first
    // entry at that x and converts its 0–100 y back into the field's graph range. Example: min 10
    // and max 30 give a unit of 0.2, so y=50 shows 20.0. This needs eight datasets in lineData,
    // each with an entry at x.
    fun onSlidingTimeBar(x:Float){

        var channel = listChannel[selectedIndex]
        var layoutIds = arrayOf(R.id.layoutField1, R.id.layoutField2,
                R.id.layoutField3, R.id.layoutField4,
                R.id.layoutField5, R.id.layoutField6,
                R.id.layoutField7, R.id.layoutField8)

        val fieldRounds = arrayOf(channel.round1, channel.round2,
                channel.round3, channel.round4,
                channel.round5, channel.round6,
                channel.round7, channel.round8)

        val graphMins = arrayOf(channel.graphMin1, channel.graphMin2,
                channel.graphMin3, channel.graphMin4,
                channel.graphMin5, channel.graphMin6,
                channel.graphMin7, channel.graphMin8)
        val graphMaxs = arrayOf(channel.graphMax1, channel.graphMax2,
                channel.graphMax3, channel.graphMax4,
                channel.graphMax5, channel.graphMax6,
                channel.graphMax7, channel.graphMax8)

        for(i in 0..7) {

            val field = findViewById<LinearLayout>(layoutIds[i])
            var fieldValue = field.findViewById<TextView>(R.id.tvFieldValue)
            val unitVal = (graphMaxs[i] - graphMins[i])/100

            val set = lineData.getDataSetByIndex(i)

            val entry = set.getEntriesForXValue(x)[0]

            var fieldVal =  unitVal* entry.y + graphMins[i]

            fieldValue.text = ("%." + fieldRounds[i] + "f").format(fieldVal )

        }

    }

    // Stores each field's show flag in its box's tag and colors the box field_back2 when the field
    // is shown and field_back1 when it is hidden. Nothing changes while a placeholder row is
    // selected.
    fun updateGraphShows() {

        val layoutIds = arrayOf(R.id.layoutField1, R.id.layoutField2,
                R.id.layoutField3, R.id.layoutField4,
                R.id.layoutField5, R.id.layoutField6,
                R.id.layoutField7, R.id.layoutField8)
        layoutGraphFields = arrayOf(findViewById<LinearLayout>(layoutIds[0]),findViewById<LinearLayout>(layoutIds[1]),findViewById<LinearLayout>(layoutIds[2]),findViewById<LinearLayout>(layoutIds[3]),findViewById<LinearLayout>(layoutIds[4]),findViewById<LinearLayout>(layoutIds[5]),findViewById<LinearLayout>(layoutIds[6]),findViewById<LinearLayout>(layoutIds[7]))

        val channel = listChannel[selectedIndex]
        val fieldShows = arrayOf(channel.graphShow1, channel.graphShow2,
                channel.graphShow3, channel.graphShow4,
                channel.graphShow5, channel.graphShow6,
                channel.graphShow7, channel.graphShow8)

        for(i in 0..7) {
            if (listChannel[selectedIndex].id!! > -1) {

                layoutGraphFields[i].tag = fieldShows[i]


                Log.d("updateGraphShows",""+fieldShows[i])

                if (fieldShows[i] == 1)
                    layoutGraphFields[i].setBackgroundColor(resources.getColor(R.color.field_back2))
                else
                    layoutGraphFields[i].setBackgroundColor(resources.getColor(R.color.field_back1))

            }
        }
    }
    // Attaches a click handler to each graph field box that toggles that field's graphShow. The
    // toggle updates the in-memory Channel, writes the one column to the database, and recolors
    // the box and the line.
    fun initGraphView(){

        val layoutIds = arrayOf(R.id.layoutField1, R.id.layoutField2,
                R.id.layoutField3, R.id.layoutField4,
                R.id.layoutField5, R.id.layoutField6,
                R.id.layoutField7, R.id.layoutField8)
        layoutGraphFields = arrayOf(findViewById<LinearLayout>(layoutIds[0]),findViewById<LinearLayout>(layoutIds[1]),findViewById<LinearLayout>(layoutIds[2]),findViewById<LinearLayout>(layoutIds[3]),findViewById<LinearLayout>(layoutIds[4]),findViewById<LinearLayout>(layoutIds[5]),findViewById<LinearLayout>(layoutIds[6]),findViewById<LinearLayout>(layoutIds[7]))

        val fieldShowsCol = arrayOf(dbManager.COLUMN_FIELD1_GRAPH_SHOW, dbManager.COLUMN_FIELD2_GRAPH_SHOW,
                dbManager.COLUMN_FIELD3_GRAPH_SHOW, dbManager.COLUMN_FIELD4_GRAPH_SHOW,
                dbManager.COLUMN_FIELD5_GRAPH_SHOW, dbManager.COLUMN_FIELD6_GRAPH_SHOW,
                dbManager.COLUMN_FIELD7_GRAPH_SHOW, dbManager.COLUMN_FIELD8_GRAPH_SHOW)

        // Each loop pass gets its own i, so every listener remembers its own field index.
        for(i in 0..7) {
            layoutGraphFields[i].setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    Log.d("layoutGraphFields","field-clicked")

                    // The channel is read at click time, so the toggle applies to whichever
                    // channel is selected at that moment.
                    if(listChannel[selectedIndex].id!! > -1){
                        var channel = listChannel[selectedIndex]
                        val fieldShows = arrayOf(channel.graphShow1, channel.graphShow2,
                                channel.graphShow3, channel.graphShow4,
                                channel.graphShow5, channel.graphShow6,
                                channel.graphShow7, channel.graphShow8)
                        val values = ContentValues()

                        val fieldColors = arrayOf(channel.graphColor1, channel.graphColor2,
                                channel.graphColor3, channel.graphColor4,
                                channel.graphColor5, channel.graphColor6,
                                channel.graphColor7, channel.graphColor8)

                        // Hiding sets the line color to transparent instead of removing the
                        // dataset, so dataset index i keeps matching field i.
                        if(fieldShows[i]==1){
                            fieldShows[i]=0
                            layoutGraphFields[i].setBackgroundColor(resources.getColor(R.color.field_back1))
                            if(i==0)
                                channel.graphShow1=0
                            else if(i==1)
                                channel.graphShow2=0
                            else if(i==2)
                                channel.graphShow3=0
                            else if(i==3)
                                channel.graphShow4=0
                            else if(i==4)
                                channel.graphShow5=0
                            else if(i==5)
                                channel.graphShow6=0
                            else if(i==6)
                                channel.graphShow7=0
                            else if(i==7)
                                channel.graphShow8=0

                            values.put(fieldShowsCol[i], 0)
                            // Skipped when the chart has no dataset at this index yet. The show
                            // flag is still saved.
                            if(lineData.getDataSetByIndex(i) != null) {
                                val set1 = lineData.getDataSetByIndex(i) as LineDataSet
                                set1.color = Color.TRANSPARENT;
                            }
                            lineChartView.invalidate()

                            // A hidden color_pane7 field gets its own color back on its text. The
                            // show branch below switches that text to white.
                            if( fieldColors[i]==R.color.color_pane7) {
                                val field = layoutGraphFields[i]
                                val fieldName =  field.findViewById<TextView>(R.id.tvFieldName)
                                val fieldValue=  field.findViewById<TextView>(R.id.tvFieldValue)
                                fieldName.setTextColor(resources.getColor(fieldColors[i]))
                                fieldValue.setTextColor(resources.getColor(fieldColors[i]))
                            }

                        }
                        else{
                            fieldShows[i]=1
                            layoutGraphFields[i].setBackgroundColor(resources.getColor(R.color.field_back2))
                            if(i==0)
                                channel.graphShow1=1
                            else if(i==1)
                                channel.graphShow2=1
                            else if(i==2)
                                channel.graphShow3=1
                            else if(i==3)
                                channel.graphShow4=1
                            else if(i==4)
                                channel.graphShow5=1
                            else if(i==5)
                                channel.graphShow6=1
                            else if(i==6)
                                channel.graphShow7=1
                            else if(i==7)
                                channel.graphShow8=1
                            values.put(fieldShowsCol[i], 1)
                            if(lineData.getDataSetByIndex(i) != null) {
                                val set1 = lineData.getDataSetByIndex(i) as LineDataSet
                                set1.color = resources.getColor(fieldColors[i]);
                            }
                            lineChartView.invalidate()

                            if( fieldColors[i]==R.color.color_pane7) {
                                val field = layoutGraphFields[i]
                                val fieldName =  field.findViewById<TextView>(R.id.tvFieldName)
                                val fieldValue=  field.findViewById<TextView>(R.id.tvFieldValue)
                                fieldName.setTextColor(resources.getColor(R.color.white))
                                fieldValue.setTextColor(resources.getColor(R.color.white))
                            }
                        }



                        // Persists only the toggled show column, for the channel's own id.
                        dbManager = DBManager(this@MainActivity)
                        dbManager.update(values, dbManager.COLUMN_CHANNEL_ID + "=?", arrayOf(channel.id.toString()))
                        dbManager.closeDB()

                    }


                }
            })
        }

    }

    //Override fun onGraphSettingUpdated() from GraphSettingsDialog.DialogCallback to update
    override fun onGraphSettingUpdated() {

        // Redraws the chart with the updated graph settings.
        drawGraph()

    }
    // Refreshes the period button text from preferences and redraws. drawGraph reads the same
    // preferences itself.
    override fun onPeriodSettingUpdated() {

        val sharedPref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val period =  sharedPref.getString("period", "day")
        val valueType =  sharedPref.getString("valueType", "average")
        val valueScale =  sharedPref.getString("valueScale", "10")


        btnPeriod.text = period+"-"+valueType+"-"+valueScale
        drawGraph()

    }

    // Handles request code 111 only. The chosen file is read line by line and rejoined with "\n",
    // so every line, including the last, ends with "\n". The text is then passed to
    // fieldSettingsDialog.importData. An OK result without a URI throws NullPointerException.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle the result
        if(requestCode == 111 && resultCode == Activity.RESULT_OK){

            val selectedFile = data?.data //The uri with the location of the file
            if(selectedFile==null)
                throw NullPointerException()

            Log.d("selectedFile ", selectedFile.getPath());

            try {
                val inputStream = contentResolver.openInputStream(selectedFile)
                if (inputStream != null) {
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    var line: String? = bufferedReader.readLine()
                    var content = ""
                    while (line != null) {
                        content += line
                        content+="\n"
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    fieldSettingsDialog.importData(content)
                }
            } catch (e: IOException) {
                // Only IOException is handled here, by showing the "Can't open file" toast.
                tellUserThatCouldntOpenFile()
            }
        }
    }










}

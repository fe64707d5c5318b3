/*
 * Lets the user reorder the fields of one stored channel for a given widget and keeps that order
 * in shared preferences. onCreate takes the widget id and channel index from the intent, loads all
 * channels from DBManager, and turns a dash-joined string of field indices into field names. Those
 * names go to a drag-sortable HandyGridView through GridViewAdapter, whose mDatas list always
 * holds the order on screen. The buttons save or load one shared preset, reset to the default
 * order, or write the per-widget order and close. Every handler relies on channel and adapter,
 * which onCreate sets before it attaches any listener.
 */
package com.solvovio.thingspeak.Widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvovio.thingspeak.AlarmReceiver
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R
import com.huxq17.handygridview.HandyGridView
import com.huxq17.handygridview.listener.OnItemCapturedListener

class WidgetFieldSettingsActivity : AppCompatActivity() {

    lateinit var mGridView: HandyGridView
    /**
     * Stays null when onCreate returns early, and then no listener that dereferences it is ever
     * attached.
     */
    var adapter: GridViewAdapter? = null
    private val listChannel = ArrayList<Channel>()
    private lateinit var dbManager: DBManager
    lateinit var channel: Channel
    /**
     * Holds the names in display order. The initial build, preset loading and reset all refill
     * this same list, and it is handed back to the adapter as mDatas.
     */
    internal var fieldNamesList = ArrayList<String>()

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_widget_field_settings)

        dbManager = DBManager(this)
        mGridView = findViewById(R.id.dynamic_grid)
        val prefs = getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        var selectedIndex: Int
        // Part of the preference key "preset_<id>", so each widget keeps its own order. Without an
        // extra it falls back to INVALID_APPWIDGET_ID.
        val mAppWidgetId = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID)
        // -1 marks a missing extra, and in that case the stored "selectedIndex" preference is
        // used, with 0 as its default.
        selectedIndex = intent.getIntExtra("selectedChannel", -1)

        Log.d("selectedIndex$mAppWidgetId", selectedIndex.toString())

        if (selectedIndex == -1)
            selectedIndex = prefs.getInt("selectedIndex", 0)
        val channels = dbManager.queryAll()
        for (channel in channels) {
            listChannel.add(channel)
        }

        // With no channel at that index (none at all, or it was deleted) the screen stays without
        // an adapter or button listeners.
        if (listChannel.size <= selectedIndex) return

        channel = listChannel[selectedIndex]
        title = channel.name

        // Field order is stored as field indices joined by "-"
        val order = prefs.getString("preset_$mAppWidgetId", "0-1-2-3-4-5-6-7")
        // For example "2-0-1" yields fieldName3, fieldName1, fieldName2. A token outside 0..7
        // keeps the label "Field <token>".
        var fieldIndices = order!!.split("-").toTypedArray()
        for (i in fieldIndices) {
            var fieldName = "Field $i"
            if (i == "0")
                fieldName = channel.fieldName1
            else if (i == "1")
                fieldName = channel.fieldName2
            else if (i == "2")
                fieldName = channel.fieldName3
            else if (i == "3")
                fieldName = channel.fieldName4
            else if (i == "4")
                fieldName = channel.fieldName5
            else if (i == "5")
                fieldName = channel.fieldName6
            else if (i == "6")
                fieldName = channel.fieldName7
            else if (i == "7")
                fieldName = channel.fieldName8

            fieldNamesList.add(fieldName)
        }

        adapter = GridViewAdapter(this, fieldNamesList)

        mGridView.adapter = adapter

        // Dragging starts in long-press mode, and a qualifying long press switches to TOUCH, where
        // items can be moved.
        setMode(HandyGridView.MODE.LONG_PRESS)
        mGridView.setOnItemLongClickListener { parent, view, position, id ->
            val ret = if (!mGridView.isTouchMode && !mGridView.isNoneMode) {
                !adapter!!.isFixed(position)
            } else {
                false
            }
            if (ret) {
                setMode(HandyGridView.MODE.TOUCH)
                true
            } else false
        }
        mGridView.setOnItemClickListener { parent, view, position, id ->
            Toast.makeText(this@WidgetFieldSettingsActivity, "click item at $position", Toast.LENGTH_SHORT)
                    .show()
        }

        // The held item is enlarged by 1.2 while captured and returns to normal size on release.
        mGridView.setOnItemCapturedListener(object : OnItemCapturedListener {

            override fun onItemCaptured(v: View, position: Int) {
                v.scaleX = 1.2f
                v.scaleY = 1.2f
            }

            override fun onItemReleased(v: View, position: Int) {
                v.scaleX = 1f
                v.scaleY = 1f
            }
        })

        val btnLoadPreset = findViewById<Button>(R.id.btnLoadPreset)
        // The button's tag works as a two-state switch. A tag of 0 saves the current grid order as
        // the shared preset, and 1 loads that preset into the grid.
        btnLoadPreset.setOnClickListener(View.OnClickListener {
            var newOrder = ""
            if (btnLoadPreset.tag == 0) {
                // Each shown name is matched against fieldName1..fieldName8 in turn, and the first
                // match wins. Two fields with the same name therefore both become the lower index,
                // and a name that matches none is dropped. For example, if the grid shows
                // fieldName3 then fieldName1, this builds "2-0-".
                for (data in adapter!!.mDatas) {
                    if (data == channel.fieldName1) newOrder += "0-"
                    else if (data == channel.fieldName2) newOrder += "1-"
                    else if (data == channel.fieldName3) newOrder += "2-"
                    else if (data == channel.fieldName4) newOrder += "3-"
                    else if (data == channel.fieldName5) newOrder += "4-"
                    else if (data == channel.fieldName6) newOrder += "5-"
                    else if (data == channel.fieldName7) newOrder += "6-"
                    else if (data == channel.fieldName8) newOrder += "7-"
                }
                // Strips the trailing dash, so "2-0-" becomes "2-0". An empty result is stored as
                // it is.
                if (newOrder.length > 0) newOrder = newOrder.substring(0, newOrder.length - 1)

                print(newOrder)
                val editor = prefs.edit()
                // Unlike "preset_<id>", this key is shared by every widget.
                editor.putString("preset", newOrder)
                // commit writes synchronously, so the preset is stored before the button flips to
                // load mode.
                editor.commit()

                Toast.makeText(this, this.resources.getString(R.string.saved_preset), Toast.LENGTH_LONG).show()
                btnLoadPreset.setText(this.resources.getString(R.string.load_preset))
                btnLoadPreset.setTag(1)
            } else {
                fieldNamesList.clear()
                val loadData = prefs.getString("preset", "")
                fieldIndices = loadData!!.split("-").toTypedArray()
                for (i in fieldIndices) {
                    var fieldName = "Field $i"
                    if (i == "0")
                        fieldName = channel.fieldName1
                    else if (i == "1")
                        fieldName = channel.fieldName2
                    else if (i == "2")
                        fieldName = channel.fieldName3
                    else if (i == "3")
                        fieldName = channel.fieldName4
                    else if (i == "4")
                        fieldName = channel.fieldName5
                    else if (i == "5")
                        fieldName = channel.fieldName6
                    else if (i == "6")
                        fieldName = channel.fieldName7
                    else if (i == "7")
                        fieldName = channel.fieldName8
                    fieldNamesList.add(fieldName)
                }
                // After the adapter's data is replaced with the rebuilt list, notifyDataSetChanged
                // redraws the grid in the preset order.
                adapter!!.mDatas = fieldNamesList
                adapter!!.notifyDataSetChanged()
            }
        })

        // The initial state follows the stored preset: save mode when none exists, load mode
        // otherwise.
        if (prefs.getString("preset", "")!!.length == 0) {
            btnLoadPreset.text = this.resources.getString(R.string.save_preset)
            btnLoadPreset.setTag(0)
        } else {
            btnLoadPreset.text = this.resources.getString(R.string.load_preset)
            btnLoadPreset.setTag(1)
        }

        val buttonRefresh = findViewById<Button>(R.id.btnRefresh)
        // Puts the grid back to the default 0..7 order and deletes the shared preset, returning
        // the button to save mode. The per-widget order is unchanged until Save is pressed.
        buttonRefresh.setOnClickListener(View.OnClickListener() {
            fieldNamesList.clear()
            fieldIndices = "0-1-2-3-4-5-6-7".split("-").toTypedArray()
            for (i in fieldIndices) {
                var fieldName = "Field $i"
                if (i == "0")
                    fieldName = channel.fieldName1
                else if (i == "1")
                    fieldName = channel.fieldName2
                else if (i == "2")
                    fieldName = channel.fieldName3
                else if (i == "3")
                    fieldName = channel.fieldName4
                else if (i == "4")
                    fieldName = channel.fieldName5
                else if (i == "5")
                    fieldName = channel.fieldName6
                else if (i == "6")
                    fieldName = channel.fieldName7
                else if (i == "7")
                    fieldName = channel.fieldName8
                fieldNamesList.add(fieldName)
            }
            adapter!!.mDatas = fieldNamesList
            adapter!!.notifyDataSetChanged()

            btnLoadPreset.setText(this.resources.getString(R.string.save_preset))
            btnLoadPreset.setTag(0)
            val editor = prefs.edit()
            editor.remove("preset")
            editor.commit()
        })

        // Writes the grid order under "preset_<widget id>", the key onCreate reads the next time
        // this screen opens for the widget. It uses the same name-to-index matching as the preset
        // save.
        val saveButton: Button = findViewById(R.id.btnSave)
        saveButton.setOnClickListener({
            var newOrder = ""
            for (data in adapter!!.mDatas) {
                if (data == channel.fieldName1) newOrder += "0-"
                else if (data == channel.fieldName2) newOrder += "1-"
                else if (data == channel.fieldName3) newOrder += "2-"
                else if (data == channel.fieldName4) newOrder += "3-"
                else if (data == channel.fieldName5) newOrder += "4-"
                else if (data == channel.fieldName6) newOrder += "5-"
                else if (data == channel.fieldName7) newOrder += "6-"
                else if (data == channel.fieldName8) newOrder += "7-"
            }
            if (newOrder.length > 0) newOrder = newOrder.substring(0, newOrder.length - 1)

            print(newOrder)
            val editor = prefs.edit()

            editor.putString("preset_$mAppWidgetId", newOrder)
            editor.commit()

            // Runs only after the new order has been committed, then the activity closes.
            AlarmReceiver.setAlarm(true, this@WidgetFieldSettingsActivity)
            finish()
        })
    }

    /**
     * Keeps the grid mode and the adapter's edit flag in step, so edit mode is on exactly when the
     * mode is TOUCH. This needs a non-null adapter, so it is only called after the adapter has
     * been created.
     */
    private fun setMode(mode: HandyGridView.MODE) {
        mGridView.setMode(mode)
        adapter!!.setInEditMode(mode == HandyGridView.MODE.TOUCH)
    }
}

/*
 * Edits the chart query settings stored in SharedPreferences under the package name: period, value
 * type, scale and result count. onCreate reads the stored values, with defaults, into three
 * spinners and a text field. The close button writes the current choices back, commits them, calls
 * the activity's onPeriodSettingUpdated and dismisses the dialog, so the activity must implement
 * DialogCallback. The result-count field is visible only while the period is "results".
 */
package com.solvovio.thingspeak.UI.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.solvovio.thingspeak.CustomArrayAdapter
import com.solvovio.thingspeak.R
import java.util.ArrayList

class PeriodSettingsDialog(var activity: Activity): Dialog(activity) {
    /**
     * These strings are both shown and stored, and saved values are matched against them as text.
     * Renaming one means a saved value no longer matches, and its spinner stays on its first item.
     */
    val periods: ArrayList<String> = arrayListOf("hour", "half day", "day", "week", "month", "results")
    val types: ArrayList<String> = arrayListOf("average", "median", "sum", "timescale")
    val scales: ArrayList<String> = arrayListOf("10", "15", "20", "30", "60", "240", "720", "1440", "daily")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_period_setting)

        val spinnerPeriod = findViewById<Spinner>(R.id.spinnerPeriod)
        val spinnerType = findViewById<Spinner>(R.id.spinnerType)
        val spinnerScale = findViewById<Spinner>(R.id.spinnerScale)
        val etResults = findViewById<TextView>(R.id.etResults)
        // The field starts hidden and is shown only for the "results" period.
        etResults.visibility = View.GONE

        val sharedPreferences: SharedPreferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        val period = sharedPreferences.getString("period", "day")
        val type = sharedPreferences.getString("valueType", "average")
        val scale = sharedPreferences.getString("valueScale", "10")
        // The count is kept as a string, with 60 as the default.
        etResults.text = sharedPreferences.getString("resultsCount", "60")

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPreferences.edit()
                editor.putString("period", spinnerPeriod.selectedItem.toString())
                editor.putString("valueType", spinnerType.selectedItem.toString())
                editor.putString("valueScale", spinnerScale.selectedItem.toString())
                editor.putString("resultsCount", etResults.text.toString())
                // commit writes synchronously, so the callback below already reads the new values.
                editor.commit()
                (activity as DialogCallback).onPeriodSettingUpdated()
                dismiss()
            }
        })
        spinnerPeriod.adapter = CustomArrayAdapter(activity, R.layout.spinner_dropdown_item, periods)
        spinnerPeriod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Shows or hides the count field as the user changes the period.
                if (periods[position] == "results") etResults.visibility = View.VISIBLE
                else etResults.visibility = View.GONE
            }
        }
        spinnerType.adapter = CustomArrayAdapter(activity, R.layout.spinner_dropdown_item, types)
        spinnerScale.adapter = CustomArrayAdapter(activity, R.layout.spinner_dropdown_item, scales)
        // When nothing matches, the spinner keeps index 0. For example, a stored "week" selects
        // index 3.
        for (i in 0..(periods.size - 1)) {
            if (period == periods[i]) spinnerPeriod.setSelection(i)
        }
        // Sets the field's visibility right away instead of relying on the selection listener.
        if (period == "results") etResults.visibility = View.VISIBLE
        for (i in 0..(types.size - 1)) {
            if (type == types[i]) spinnerType.setSelection(i)
        }
        // For example, a stored scale of "60" selects index 4.
        for (i in 0..(scales.size - 1)) {
            if (scale == scales[i]) spinnerScale.setSelection(i)
        }
    }

    interface DialogCallback {
        fun onPeriodSettingUpdated()
    }
}

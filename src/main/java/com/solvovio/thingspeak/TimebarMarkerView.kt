package com.solvovio.thingspeak

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.solvovio.thingspeak.UI.MainActivity

/**
 * The time bar's marker: shows the touched point's time and has the main screen show the field
 * values at that point. context must be the MainActivity.
 */
class TimebarMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
    private val tvTime: TextView = findViewById(R.id.tvMarkerTime)

    override fun refreshContent(e: Entry, highlight: Highlight) {
        tvTime.text = e.data as String?
        (context as MainActivity).onSlidingTimeBar(e.x)
        super.refreshContent(e, highlight)
    }
}

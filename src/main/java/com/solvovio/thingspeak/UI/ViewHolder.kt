/*
 * Holds the itemText TextView of one channel row so ChannelAdapter can set its text and colors.
 */
package com.solvovio.thingspeak.UI

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvovio.thingspeak.R

class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val tvChannel = view.findViewById<TextView>(R.id.itemText)
}

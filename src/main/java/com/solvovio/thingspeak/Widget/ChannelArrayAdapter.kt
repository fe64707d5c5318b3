/*
 * Spinner adapter that shows each Channel as its name followed by its id in parentheses. The text
 * is red when the channel's overflow flag is 1 and white otherwise. getView and getDropDownView
 * both hand off to one private builder, so the closed spinner and its drop-down rows look the
 * same.
 */
package com.solvovio.thingspeak.Widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.R

class ChannelArrayAdapter(private val mContext: Context, private val mResource: Int, objects: ArrayList<Channel>) : ArrayAdapter<Channel>(mContext, mResource,0, objects) {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val items: List<Channel> = objects

    //Callback pada saat spinner di klik
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    //Ini merupakan callback yang digunakan untuk menampilkan data ke tampilan spinner
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh row is inflated on every call and convertView is never reused, so a colour set
        // for one item can't carry over to another row.
        val view = mInflater.inflate(mResource, parent, false)
        val contentContainer : TextView = view.findViewById<TextView>(R.id.nama_channel)
        val item = items[position]
        // Only the exact value 1 turns the text red; 0, 2 or any other value gives white.
        if(item.overflow==1){
            contentContainer.setTextColor(Color.RED)
        }else {
            contentContainer.setTextColor(Color.WHITE)
        }
        //Mengatur isi dari spinner yang akan ditampilkan
        contentContainer.setText(item.name+"("+item.id+")")
        return view
    }
}

/*
 * Turns a list of Channel records into RecyclerView rows, each a single TextView held by a
 * ViewHolder. The adapter casts its context to MainActivity: it reads selectedIndex from it to
 * highlight one row and passes long presses to its onItemLongClicked, so the context must be a
 * MainActivity. Rows whose id is -1 or -2 get fixed styling that overrides the normal colors.
 */
package com.solvovio.thingspeak.UI

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.R
import java.util.ArrayList

class ChannelAdapter(val items: ArrayList<Channel>, val context: Context) :
    RecyclerView.Adapter<ViewHolder>() {

    interface OnItemLongClickListener {
        fun onItemLongClicked(position: Int): Boolean
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.channel_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var name = items[position].name
        val id = items[position].id
        // Only ids of 0 and up get the id appended, so a channel named Temp with id 5 shows as
        // "Temp(5)".
        if ((id as Int) > -1) name = name + "(" + items[position].id + ")"
        holder.tvChannel.text = name
        if (items[position].overflow == 1) {
            holder.tvChannel.setTextColor(Color.RED)
        }
        else {
            holder.tvChannel.setTextColor(Color.WHITE)
        }

        val act = context as MainActivity
        if (position == act.selectedIndex) {
            holder.tvChannel.setBackgroundColor(act.resources.getColor(R.color.colorPrimaryDark))
        }
        else {
            holder.tvChannel.setBackgroundColor(Color.BLACK)
        }

        // This check comes after the overflow color is set, so for id -1 yellow always wins over
        // red or white.
        if (id == -1) {
            holder.tvChannel.setTextColor(Color.YELLOW)
        }
        // id -2 marks the description row of the list
        if (id == -2) {
            // The description row replaces the text and background set above, so this block must
            // stay after them.
            holder.tvChannel.setBackgroundColor(Color.TRANSPARENT)
            holder.tvChannel.setTextColor(Color.YELLOW)
            holder.tvChannel.text = act.resources.getString(R.string.channel_list_desc)
        }

        // A new listener is attached on every bind and keeps the position from that bind.
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                (context as MainActivity).onItemLongClicked(position)
                return true
            }
        })
    }
}

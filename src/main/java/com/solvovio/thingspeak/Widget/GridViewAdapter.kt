/*
 * Backs the grid of the widget's field names. mDatas is the order itself: onItemMoved rearranges
 * it in place, so whoever holds mDatas sees the new order.
 */
package com.solvovio.thingspeak.Widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.huxq17.handygridview.listener.OnItemMovedListener
import com.solvovio.thingspeak.R

/**
 * The widget's field names in their order; the grid moves them while one is dragged.
 */
class GridViewAdapter(private val activity: Activity, var mDatas: ArrayList<String>) : BaseAdapter(), OnItemMovedListener {
    private var inEditMode = false

    fun setInEditMode(inEditMode: Boolean) {
        this.inEditMode = inEditMode
        notifyDataSetChanged()
    }

    /**
     * No item is pinned, so any of them may be dragged.
     */
    override fun isFixed(position: Int): Boolean = false

    override fun onItemMoved(from: Int, to: Int) {
        // Removes, then inserts at the target: moving 0 to 2 in [A, B, C] gives [B, C, A].
        mDatas.add(to, mDatas.removeAt(from))
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mDatas.size

    override fun getItem(position: Int): Any = mDatas[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when it is given; the item layout's root must be a TextView.
        val view = (convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_grid_field, parent, false)) as TextView
        view.text = mDatas[position]
        // Rows are dimmed in edit mode, and setInEditMode redraws every row.
        view.alpha = if (inEditMode) 0.8f else 1f
        return view
    }
}

/*
 * Turns row taps of a RecyclerView into listener calls: each child view gets a click handler when
 * it is attached to the window and loses it when detached.
 */
package com.solvovio.thingspeak

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface OnItemClickListener {
    fun onItemClicked(position: Int, view: View)
}

/**
 * Calls the listener with the adapter position of each row that is tapped.
 */
fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
    this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // The position is read at tap time rather than at attach, so a recycled row reports
            // the item it currently shows.
            view.setOnClickListener { onClickListener.onItemClicked(getChildAdapterPosition(view), view) }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }
    })
}

package com.solvovio.thingspeak

import android.app.Activity
import android.widget.ArrayAdapter

/**
 * Spinner rows of the period settings, each item shown in the layout's nama_channel text view.
 */
class CustomArrayAdapter(activity: Activity, layout: Int, items: ArrayList<String>) :
        ArrayAdapter<String>(activity, layout, R.id.nama_channel, items)

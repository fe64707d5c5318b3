/*
 * Holds one channel's settings and latest readings: its identity and key, an update interval, and
 * eight numbered sets of per-field properties for name, alarm bounds and flag, last value,
 * rounding, and graph visibility, range and colour. It has no methods, so callers read and write
 * each property directly.
 */
package com.solvovio.thingspeak.InternalDB.model

import com.solvovio.thingspeak.R

class Channel {
    /**
     * Stays null after the no-argument constructor until a caller assigns it.
     */
    var id: Int? = null

    var name: String? = null

    var api_key: String? = null

    /* GENERAL PREFERANCE */
    var update_sec: Int =0
    /**
     * With the defaults, update_min is 5 and update_sec is 0.
     */
    var update_min: Int = 5
    var channelAlarm: Int = 0
    var overflow = 0
    var fieldName1: String = ""
    var fieldName2: String = ""
    var fieldName3: String = ""
    var fieldName4: String = ""
    var fieldName5: String = ""
    var fieldName6: String = ""
    var fieldName7: String = ""
    var fieldName8: String = ""
    /**
     * Alarm bounds default to -5 and 35, the same values as the graph range defaults further down.
     */
    var alarmMin1: Float = -5f
    var alarmMin2: Float = -5f
    var alarmMin3: Float = -5f
    var alarmMin4: Float = -5f
    var alarmMin5: Float = -5f
    var alarmMin6: Float = -5f
    var alarmMin7: Float = -5f
    var alarmMin8: Float = -5f
    var alarmMax1: Float = 35f
    var alarmMax2: Float = 35f
    var alarmMax3: Float = 35f
    var alarmMax4: Float = 35f
    var alarmMax5: Float = 35f
    var alarmMax6: Float = 35f
    var alarmMax7: Float = 35f
    var alarmMax8: Float = 35f
    var alarm1: Int = 0
    var alarm2: Int = 0
    var alarm3: Int = 0
    var alarm4: Int = 0
    var alarm5: Int = 0
    var alarm6: Int = 0
    var alarm7: Int = 0
    var alarm8: Int = 0
    var updated_time: String = ""
    /**
     * Value properties start at 0 until a caller stores a reading.
     */
    var value1: Float = 0f //default data value
    var value2: Float = 0f
    var value3: Float = 0f
    var value4: Float = 0f
    var value5: Float = 0f
    var value6: Float = 0f
    var value7: Float = 0f
    var value8: Float = 0f
    var round1: Int = 1 //default round up value
    var round2: Int = 1
    var round3: Int = 1
    var round4: Int = 1
    var round5: Int = 1
    var round6: Int = 1
    var round7: Int = 1
    var round8: Int = 1


    /* GRAPH PREFERANCE */
    var graphShow1: Int = 1
    var graphShow2: Int = 1
    var graphShow3: Int = 1
    var graphShow4: Int = 1
    var graphShow5: Int = 1
    var graphShow6: Int = 1
    var graphShow7: Int = 1
    var graphShow8: Int = 1
    var graphMin1: Float = -5f
    var graphMin2: Float = -5f
    var graphMin3: Float = -5f
    var graphMin4: Float = -5f
    var graphMin5: Float = -5f
    var graphMin6: Float = -5f
    var graphMin7: Float = -5f
    var graphMin8: Float = -5f
    var graphMax1: Float = 35f
    var graphMax2: Float = 35f
    var graphMax3: Float = 35f
    var graphMax4: Float = 35f
    var graphMax5: Float = 35f
    var graphMax6: Float = 35f
    var graphMax7: Float = 35f
    var graphMax8: Float = 35f
    /**
     * These hold Android colour resource IDs from R.color, not ARGB colour values, so code that
     * draws with them must resolve them through the app's resources first.
     */
    var graphColor1: Int = R.color.color_pane1
    var graphColor2: Int = R.color.color_pane2
    var graphColor3: Int = R.color.color_pane3
    var graphColor4: Int = R.color.color_pane4
    var graphColor5: Int = R.color.color_pane5
    var graphColor6: Int = R.color.color_pane6
    var graphColor7: Int = R.color.color_pane7
    var graphColor8: Int = R.color.color_pane8
    /**
     * The default lists the indices 0 to 7 in ascending order, separated by hyphens.
     */
    var fieldOrder: String = "0-1-2-3-4-5-6-7"

    /**
     * Leaves id, name and api_key null, and every other property keeps its default.
     */
    constructor():super()

    /**
     * Sets only the three identity properties, and every other property keeps its default.
     */
    constructor(id: Int, name:String, api_key:String):super(){
        this.id = id
        this.name = name
        this.api_key = api_key
    }
}

/*
 * Keeps one row per channel in a local SQLite table and turns those rows back into Channel
 * objects. Constructing a DBManager opens the database through the inner helper, which runs the
 * CREATE TABLE text the first time the file is made, and keeps the open handle in db for all later
 * calls. Callers write with insert and update, passing ContentValues keyed by the public COLUMN_
 * constants. They read with queryAll or queryGetChannel, which copy each column onto the matching
 * Channel property for fields 1 through 8. closeDB has to come last, because every other method
 * dereferences db with !!.
 */
package com.solvovio.thingspeak.InternalDB.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast
import com.solvovio.thingspeak.R

import java.util.ArrayList

/**
 * Each instance builds its own helper and holds its own open handle to the same file. The context
 * is handed to that helper, which uses it to open the database and to show its toast.
 */
class DBManager(context: Context) {
    /**
     * File name given to SQLiteOpenHelper; every DBManager instance opens this same file.
     */
    private val dbName = "MainDB"
    /**
     * The only table used; every query, insert, delete and update below targets it.
     */
    private val dbTable = "ChannelsInfo"
    /**
     * The helper compares this number with the version recorded in the database file when it opens
     * it. A file that already exists only takes on the layout in CREATE_TABLE_SQL through
     * onUpgrade, so adding or renaming a column also means raising this number.
     */
    private val dbVersion = 1

    /**
     * Public column names, so callers can key ContentValues and build selection strings without
     * retyping text. channel_id is stored as TEXT. The queries read it back with getInt, while
     * queryGetChannel compares it with a String argument.
     */
    val COLUMN_ID = "id"
    val COLUMN_CHANNEL_ID = "channel_id"
    val COLUMN_CHANNEL_NAME = "channel_name"
    val COLUMN_API_KEY = "api_key"
    val COLUMN_UPDATE_MIN = "update_min"
    val COLUMN_UPDATE_SEC = "update_sec"
    val COLUMN_CHANNEL_ALARM = "channel_alarm"

    /**
     * Display names for up to eight fields per channel. The digit in each column name matches the
     * digit of the Channel property it fills; for example, field3_name goes to fieldName3.
     */
    val COLUMN_FIELD1_NAME = "field1_name"
    val COLUMN_FIELD2_NAME = "field2_name"
    val COLUMN_FIELD3_NAME = "field3_name"
    val COLUMN_FIELD4_NAME = "field4_name"
    val COLUMN_FIELD5_NAME = "field5_name"
    val COLUMN_FIELD6_NAME = "field6_name"
    val COLUMN_FIELD7_NAME = "field7_name"
    val COLUMN_FIELD8_NAME = "field8_name"

    /**
     * Lower alarm bound per field, stored as REAL. Together with the ALARM_MAX column of the same
     * digit it forms that field's range. Only field 1 has a non-zero default range, which is 6.0
     * to 30.0.
     */
    val COLUMN_FIELD1_ALARM_MIN = "field1_alarm_min"
    val COLUMN_FIELD2_ALARM_MIN = "field2_alarm_min"
    val COLUMN_FIELD3_ALARM_MIN = "field3_alarm_min"
    val COLUMN_FIELD4_ALARM_MIN = "field4_alarm_min"
    val COLUMN_FIELD5_ALARM_MIN = "field5_alarm_min"
    val COLUMN_FIELD6_ALARM_MIN = "field6_alarm_min"
    val COLUMN_FIELD7_ALARM_MIN = "field7_alarm_min"
    val COLUMN_FIELD8_ALARM_MIN = "field8_alarm_min"

    /**
     * Upper alarm bound per field, paired with the ALARM_MIN column that has the same digit; every
     * field except field 1 defaults to 0.0.
     */
    val COLUMN_FIELD1_ALARM_MAX = "field1_alarm_max"
    val COLUMN_FIELD2_ALARM_MAX = "field2_alarm_max"
    val COLUMN_FIELD3_ALARM_MAX = "field3_alarm_max"
    val COLUMN_FIELD4_ALARM_MAX = "field4_alarm_max"
    val COLUMN_FIELD5_ALARM_MAX = "field5_alarm_max"
    val COLUMN_FIELD6_ALARM_MAX = "field6_alarm_max"
    val COLUMN_FIELD7_ALARM_MAX = "field7_alarm_max"
    val COLUMN_FIELD8_ALARM_MAX = "field8_alarm_max"

    /**
     * Per-field alarm value stored as INTEGER and read back with getInt. By default only field 1
     * is 1 and the rest are 0.
     */
    val COLUMN_FIELD1_ALARM = "field1_alarm"
    val COLUMN_FIELD2_ALARM = "field2_alarm"
    val COLUMN_FIELD3_ALARM = "field3_alarm"
    val COLUMN_FIELD4_ALARM = "field4_alarm"
    val COLUMN_FIELD5_ALARM = "field5_alarm"
    val COLUMN_FIELD6_ALARM = "field6_alarm"
    val COLUMN_FIELD7_ALARM = "field7_alarm"
    val COLUMN_FIELD8_ALARM = "field8_alarm"

    /**
     * Per-field integer that is read into roundN. The defaults are 1 for fields 1 to 7 and 0 for
     * field 8.
     */
    val COLUMN_FIELD1_ROUND = "field1_round"
    val COLUMN_FIELD2_ROUND = "field2_round"
    val COLUMN_FIELD3_ROUND = "field3_round"
    val COLUMN_FIELD4_ROUND = "field4_round"
    val COLUMN_FIELD5_ROUND = "field5_round"
    val COLUMN_FIELD6_ROUND = "field6_round"
    val COLUMN_FIELD7_ROUND = "field7_round"
    val COLUMN_FIELD8_ROUND = "field8_round"

    /**
     * The last update time is kept as TEXT with no default, and the queries turn a NULL here into
     * an empty string. The VALUE columns that follow hold one REAL per field and default to 0.
     */
    val COLUMN_FIELD_UPDATED_TIME = "field_updated_time"
    val COLUMN_FIELD1_VALUE = "field1_value"
    val COLUMN_FIELD2_VALUE = "field2_value"
    val COLUMN_FIELD3_VALUE = "field3_value"
    val COLUMN_FIELD4_VALUE = "field4_value"
    val COLUMN_FIELD5_VALUE = "field5_value"
    val COLUMN_FIELD6_VALUE = "field6_value"
    val COLUMN_FIELD7_VALUE = "field7_value"
    val COLUMN_FIELD8_VALUE = "field8_value"

    /**
     * Lower end of each field's graph range. The defaults differ per field; for example, field 4
     * spans 40 to 100 and field 8 spans 400 to 800.
     */
    val COLUMN_FIELD1_GRAPH_MIN = "field1_graph_min"
    val COLUMN_FIELD2_GRAPH_MIN = "field2_graph_min"
    val COLUMN_FIELD3_GRAPH_MIN = "field3_graph_min"
    val COLUMN_FIELD4_GRAPH_MIN = "field4_graph_min"
    val COLUMN_FIELD5_GRAPH_MIN = "field5_graph_min"
    val COLUMN_FIELD6_GRAPH_MIN = "field6_graph_min"
    val COLUMN_FIELD7_GRAPH_MIN = "field7_graph_min"
    val COLUMN_FIELD8_GRAPH_MIN = "field8_graph_min"

    /**
     * Upper end of each field's graph range, paired with the GRAPH_MIN column of the same digit.
     * Defaults are 40, except field 4 (100), field 7 (20) and field 8 (800).
     */
    val COLUMN_FIELD1_GRAPH_MAX = "field1_graph_max"
    val COLUMN_FIELD2_GRAPH_MAX = "field2_graph_max"
    val COLUMN_FIELD3_GRAPH_MAX = "field3_graph_max"
    val COLUMN_FIELD4_GRAPH_MAX = "field4_graph_max"
    val COLUMN_FIELD5_GRAPH_MAX = "field5_graph_max"
    val COLUMN_FIELD6_GRAPH_MAX = "field6_graph_max"
    val COLUMN_FIELD7_GRAPH_MAX = "field7_graph_max"
    val COLUMN_FIELD8_GRAPH_MAX = "field8_graph_max"

    /**
     * Per-field INTEGER that is read into graphShowN; every field defaults to 1.
     */
    val COLUMN_FIELD1_GRAPH_SHOW = "field1_graph_show"
    val COLUMN_FIELD2_GRAPH_SHOW = "field2_graph_show"
    val COLUMN_FIELD3_GRAPH_SHOW = "field3_graph_show"
    val COLUMN_FIELD4_GRAPH_SHOW = "field4_graph_show"
    val COLUMN_FIELD5_GRAPH_SHOW = "field5_graph_show"
    val COLUMN_FIELD6_GRAPH_SHOW = "field6_graph_show"
    val COLUMN_FIELD7_GRAPH_SHOW = "field7_graph_show"
    val COLUMN_FIELD8_GRAPH_SHOW = "field8_graph_show"

    /**
     * Per-field graph colour. The schema default is the integer identifier of an R.color resource,
     * written into the SQL text when CREATE_TABLE_SQL is built. It is not a resolved colour value.
     */
    val COLUMN_FIELD1_COLOR = "field1_color"
    val COLUMN_FIELD2_COLOR = "field2_color"
    val COLUMN_FIELD3_COLOR = "field3_color"
    val COLUMN_FIELD4_COLOR = "field4_color"
    val COLUMN_FIELD5_COLOR = "field5_color"
    val COLUMN_FIELD6_COLOR = "field6_color"
    val COLUMN_FIELD7_COLOR = "field7_color"
    val COLUMN_FIELD8_COLOR = "field8_color"

    /**
     * Open handle shared by all methods. It is assigned in init and cleared only by closeDB. Every
     * method reaches it through db!!, so any call after closeDB throws a NullPointerException.
     */
    private var db: SQLiteDatabase?=null

    /**
     * Built once per instance from the constants above. Kotlin runs property initializers and init
     * blocks in source order, so this string and every constant it uses must stay above the init
     * block; otherwise onCreate could run before the string is set. A DEFAULT only applies when an
     * insert leaves that column out. For example, inserting only channel_id, channel_name and
     * api_key gives update_min 5, update_sec 0 and channel_alarm 1.
     */
    val CREATE_TABLE_SQL =  "CREATE TABLE " + dbTable + "(" +

            COLUMN_ID + " INTEGER PRIMARY KEY," +
            COLUMN_CHANNEL_ID + " TEXT," +
            COLUMN_CHANNEL_NAME + " TEXT," +
            COLUMN_API_KEY + " TEXT," +
            COLUMN_UPDATE_MIN + " INTEGER DEFAULT 5," +
            COLUMN_UPDATE_SEC + " INTEGER DEFAULT 0," +
            COLUMN_CHANNEL_ALARM + " INTEGER DEFAULT 1," +

            COLUMN_FIELD1_NAME + " TEXT," +
            COLUMN_FIELD2_NAME + " TEXT," +
            COLUMN_FIELD3_NAME + " TEXT," +
            COLUMN_FIELD4_NAME + " TEXT," +
            COLUMN_FIELD5_NAME + " TEXT," +
            COLUMN_FIELD6_NAME + " TEXT," +
            COLUMN_FIELD7_NAME + " TEXT," +
            COLUMN_FIELD8_NAME + " TEXT," +

            COLUMN_FIELD1_ALARM_MIN + " REAL DEFAULT 6.0," +
            COLUMN_FIELD2_ALARM_MIN + " REAL DEFAULT 0.0," +
            COLUMN_FIELD3_ALARM_MIN + " REAL DEFAULT 0.0," +
            COLUMN_FIELD4_ALARM_MIN + " REAL DEFAULT 0.0," +
            COLUMN_FIELD5_ALARM_MIN + " REAL DEFAULT 0.0," +
            COLUMN_FIELD6_ALARM_MIN + " REAL DEFAULT 0.0," +
            COLUMN_FIELD7_ALARM_MIN + " REAL DEFAULT 0.0," +
            COLUMN_FIELD8_ALARM_MIN + " REAL DEFAULT 0.0," +

            COLUMN_FIELD1_ALARM_MAX + " REAL DEFAULT 30.0," +
            COLUMN_FIELD2_ALARM_MAX + " REAL DEFAULT 0.0," +
            COLUMN_FIELD3_ALARM_MAX + " REAL DEFAULT 0.0," +
            COLUMN_FIELD4_ALARM_MAX + " REAL DEFAULT 0.0," +
            COLUMN_FIELD5_ALARM_MAX + " REAL DEFAULT 0.0," +
            COLUMN_FIELD6_ALARM_MAX + " REAL DEFAULT 0.0," +
            COLUMN_FIELD7_ALARM_MAX + " REAL DEFAULT 0.0," +
            COLUMN_FIELD8_ALARM_MAX + " REAL DEFAULT 0.0," +

            COLUMN_FIELD1_ALARM + " INTEGER DEFAULT 1," +
            COLUMN_FIELD2_ALARM + " INTEGER DEFAULT 0," +
            COLUMN_FIELD3_ALARM + " INTEGER DEFAULT 0," +
            COLUMN_FIELD4_ALARM + " INTEGER DEFAULT 0," +
            COLUMN_FIELD5_ALARM + " INTEGER DEFAULT 0," +
            COLUMN_FIELD6_ALARM + " INTEGER DEFAULT 0," +
            COLUMN_FIELD7_ALARM + " INTEGER DEFAULT 0," +
            COLUMN_FIELD8_ALARM + " INTEGER DEFAULT 0," +

            COLUMN_FIELD1_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD2_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD3_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD4_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD5_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD6_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD7_ROUND + " INTEGER DEFAULT 1," +
            COLUMN_FIELD8_ROUND + " INTEGER DEFAULT 0," +

            COLUMN_FIELD_UPDATED_TIME + " TEXT," +
            COLUMN_FIELD1_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD2_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD3_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD4_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD5_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD6_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD7_VALUE + " REAL DEFAULT 0," +
            COLUMN_FIELD8_VALUE + " REAL DEFAULT 0," +

            COLUMN_FIELD1_GRAPH_MIN + " REAL DEFAULT 0," +
            COLUMN_FIELD2_GRAPH_MIN + " REAL DEFAULT 0," +
            COLUMN_FIELD3_GRAPH_MIN + " REAL DEFAULT 0," +
            COLUMN_FIELD4_GRAPH_MIN + " REAL DEFAULT 40," +
            COLUMN_FIELD5_GRAPH_MIN + " REAL DEFAULT 0," +
            COLUMN_FIELD6_GRAPH_MIN + " REAL DEFAULT 0," +
            COLUMN_FIELD7_GRAPH_MIN + " REAL DEFAULT 0," +
            COLUMN_FIELD8_GRAPH_MIN + " REAL DEFAULT 400," +

            COLUMN_FIELD1_GRAPH_MAX + " REAL DEFAULT 40," +
            COLUMN_FIELD2_GRAPH_MAX + " REAL DEFAULT 40," +
            COLUMN_FIELD3_GRAPH_MAX + " REAL DEFAULT 40," +
            COLUMN_FIELD4_GRAPH_MAX + " REAL DEFAULT 100," +
            COLUMN_FIELD5_GRAPH_MAX + " REAL DEFAULT 40," +
            COLUMN_FIELD6_GRAPH_MAX + " REAL DEFAULT 40," +
            COLUMN_FIELD7_GRAPH_MAX + " REAL DEFAULT 20," +
            COLUMN_FIELD8_GRAPH_MAX + " REAL DEFAULT 800," +

            COLUMN_FIELD1_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD2_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD3_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD4_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD5_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD6_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD7_GRAPH_SHOW + " INTEGER DEFAULT 1," +
            COLUMN_FIELD8_GRAPH_SHOW + " INTEGER DEFAULT 1," +

            COLUMN_FIELD1_COLOR + " INTEGER DEFAULT " + R.color.color_pane1 + "," +
            COLUMN_FIELD2_COLOR + " INTEGER DEFAULT " + R.color.color_pane2 + "," +
            COLUMN_FIELD3_COLOR + " INTEGER DEFAULT " + R.color.color_pane3 + "," +
            COLUMN_FIELD4_COLOR + " INTEGER DEFAULT " + R.color.color_pane4 + "," +
            COLUMN_FIELD5_COLOR + " INTEGER DEFAULT " + R.color.color_pane5 + "," +
            COLUMN_FIELD6_COLOR + " INTEGER DEFAULT " + R.color.color_pane6 + "," +
            COLUMN_FIELD7_COLOR + " INTEGER DEFAULT " + R.color.color_pane7 + "," +
            COLUMN_FIELD8_COLOR + " INTEGER DEFAULT " + R.color.color_pane8 + ")"

    /**
     * Declared inner so it can read dbName, dbVersion and CREATE_TABLE_SQL from the enclosing
     * DBManager. The file is not opened or created until the writableDatabase call in init.
     */
    inner class DatabaseHelper(var context: Context) : SQLiteOpenHelper(context, dbName, null, dbVersion) {
        /**
         * Runs only when the database file does not exist yet, which in practice means during the
         * first DBManager construction. It creates the single table and then shows a toast using
         * the context passed to the helper.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            db!!.execSQL(CREATE_TABLE_SQL)
            Toast.makeText(context, " database is created", Toast.LENGTH_LONG).show()
        }

        /**
         * Runs when dbVersion is raised above the version stored in the file. It drops the table,
         * which discards every stored channel and its settings, and creates it anew.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            db!!.execSQL("Drop table IF EXISTS $dbTable")
            // Reusing onCreate means the rebuilt table takes the current CREATE_TABLE_SQL layout,
            // and the creation toast is shown again.
            onCreate(db)
        }
    }

    /**
     * Opens the database during construction, so a DBManager is ready as soon as it exists. The
     * open, plus table creation on the first run, happens on whatever thread calls the
     * constructor.
     */
    init {
        if (db == null)
            db = DatabaseHelper(context).writableDatabase
    }

    /**
     * Adds one row built from values, keyed by the COLUMN_ constants, and any column left out
     * takes its schema default. Returns the new row ID, or -1 when SQLiteDatabase.insert reports
     * an error. Only id is a key, so nothing here stops two rows from sharing a channel_id.
     */
    fun insert(values: ContentValues): Long {
        return db!!.insert(dbTable, "", values)
    }

    /**
     * Closes the handle and clears db, so calling this again does nothing. Only init assigns db,
     * so the instance cannot be reopened afterwards; a new DBManager is needed.
     */
    fun closeDB(){
        if(db!=null){
            db!!.close()    //close db
            this.db = null
        }
    }

    /**
     * Loads every row the query yields into a new list; an empty table gives an empty list, never
     * null. The mapping here is repeated line for line in queryGetChannel, so a new column has to
     * be read in both places.
     */
    fun queryAll(): ArrayList<Channel>{
        val channels = ArrayList<Channel>()
        val cursor = db!!.rawQuery("select * from $dbTable",null)

        // moveToFirst returns false when there are no rows, so the do-while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) {
            do {
                // channel_id is declared TEXT but read with getInt, so Channel receives its
                // numeric form; a stored "12345" becomes 12345.
                val channelID_Int=cursor.getInt(cursor.getColumnIndex(COLUMN_CHANNEL_ID))
                val channelName=cursor.getString(cursor.getColumnIndex(COLUMN_CHANNEL_NAME))
                val apiKey=cursor.getString(cursor.getColumnIndex(COLUMN_API_KEY))

                // Only the id, name and key go through the constructor. Everything else is
                // assigned afterwards, so Channel's own defaults stand for any property not set
                // below.
                val channel= Channel(channelID_Int, channelName, apiKey)

                // Update interval parts and the channel alarm value come straight from their
                // INTEGER columns, which default to 5, 0 and 1.
                channel.update_min = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATE_MIN))
                channel.update_sec = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATE_SEC))
                channel.channelAlarm=cursor.getInt(cursor.getColumnIndex(COLUMN_CHANNEL_ALARM))

                // Name columns have no default and may be NULL. In that case the assignment is
                // skipped, and fieldNameN keeps whatever value Channel started with.
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD1_NAME))) {
                    channel.fieldName1 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD1_NAME))
                }
                if ( !cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD2_NAME))) {
                    channel.fieldName2 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD2_NAME))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD3_NAME))) {
                    channel.fieldName3 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD3_NAME))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD4_NAME))) {
                    channel.fieldName4 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD4_NAME))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD5_NAME))) {
                    channel.fieldName5 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD5_NAME))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD6_NAME))) {
                    channel.fieldName6 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD6_NAME))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD7_NAME))) {
                    channel.fieldName7 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD7_NAME))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD8_NAME))) {
                    channel.fieldName8 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD8_NAME))
                }
                // The alarm, range, rounding, graph and colour columns are read without a NULL
                // check. The schema gives each of them a default, so inserted rows carry a value
                // unless a caller wrote NULL explicitly.
                channel.alarm1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_ALARM))
                channel.alarm2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_ALARM))
                channel.alarm3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_ALARM))
                channel.alarm4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_ALARM))
                channel.alarm5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_ALARM))
                channel.alarm6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_ALARM))
                channel.alarm7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_ALARM))
                channel.alarm8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_ALARM))

                // Alarm bounds are stored as REAL and read with getFloat, so each double is
                // narrowed to a float on the Channel.
                channel.alarmMin1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_ALARM_MIN))
                channel.alarmMin2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_ALARM_MIN))
                channel.alarmMin3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_ALARM_MIN))
                channel.alarmMin4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_ALARM_MIN))
                channel.alarmMin5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_ALARM_MIN))
                channel.alarmMin6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_ALARM_MIN))
                channel.alarmMin7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_ALARM_MIN))
                channel.alarmMin8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_ALARM_MIN))

                channel.alarmMax1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_ALARM_MAX))
                channel.alarmMax2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_ALARM_MAX))
                channel.alarmMax3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_ALARM_MAX))
                channel.alarmMax4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_ALARM_MAX))
                channel.alarmMax5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_ALARM_MAX))
                channel.alarmMax6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_ALARM_MAX))
                channel.alarmMax7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_ALARM_MAX))
                channel.alarmMax8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_ALARM_MAX))

                channel.round1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_ROUND))
                channel.round2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_ROUND))
                channel.round3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_ROUND))
                channel.round4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_ROUND))
                channel.round5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_ROUND))
                channel.round6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_ROUND))
                channel.round7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_ROUND))
                channel.round8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_ROUND))

                // Value columns default to 0, so NULL appears only if a caller stored it. In that
                // case the check leaves Channel's own value in place.
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD1_VALUE))) {
                    channel.value1 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD2_VALUE))) {
                    channel.value2 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD3_VALUE))) {
                    channel.value3 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD4_VALUE))) {
                    channel.value4 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD5_VALUE))) {
                    channel.value5 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD6_VALUE))) {
                    channel.value6 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD7_VALUE))) {
                    channel.value7 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_VALUE))
                }
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD8_VALUE))) {
                    channel.value8 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_VALUE))
                }
                // Graph bounds are read with getFloat, like the alarm bounds, so each REAL is
                // narrowed to a float.
                channel.graphMin1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_GRAPH_MIN))
                channel.graphMin2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_GRAPH_MIN))
                channel.graphMin3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_GRAPH_MIN))
                channel.graphMin4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_GRAPH_MIN))
                channel.graphMin5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_GRAPH_MIN))
                channel.graphMin6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_GRAPH_MIN))
                channel.graphMin7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_GRAPH_MIN))
                channel.graphMin8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_GRAPH_MIN))

                channel.graphMax1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_GRAPH_MAX))
                channel.graphMax2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_GRAPH_MAX))
                channel.graphMax3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_GRAPH_MAX))
                channel.graphMax4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_GRAPH_MAX))
                channel.graphMax5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_GRAPH_MAX))
                channel.graphMax6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_GRAPH_MAX))
                channel.graphMax7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_GRAPH_MAX))
                channel.graphMax8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_GRAPH_MAX))

                // The colour is read as a plain Int, which is the same number the schema default
                // or a caller stored.
                channel.graphColor1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_COLOR))
                channel.graphColor2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_COLOR))
                channel.graphColor3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_COLOR))
                channel.graphColor4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_COLOR))
                channel.graphColor5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_COLOR))
                channel.graphColor6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_COLOR))
                channel.graphColor7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_COLOR))
                channel.graphColor8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_COLOR))

                // The per-field show value is copied as an Int, with no mapping to a boolean.
                channel.graphShow1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_GRAPH_SHOW))
                channel.graphShow2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_GRAPH_SHOW))
                channel.graphShow3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_GRAPH_SHOW))
                channel.graphShow4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_GRAPH_SHOW))
                channel.graphShow5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_GRAPH_SHOW))
                channel.graphShow6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_GRAPH_SHOW))
                channel.graphShow7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_GRAPH_SHOW))
                channel.graphShow8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_GRAPH_SHOW))

                // The timestamp column has no default, so rows that were never given one hold
                // NULL. These map to an empty string, so updated_time is never null after loading.
                if(cursor.getString(cursor.getColumnIndex(COLUMN_FIELD_UPDATED_TIME)) == null) {
                    channel.updated_time = ""
                } else {
                    channel.updated_time = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD_UPDATED_TIME))
                }

                channels.add(channel)
            } while (cursor.moveToNext())
        }
        // Closes the cursor once all rows are copied. The returned list holds ordinary objects
        // that do not depend on the cursor.
        cursor.close()
        return channels
    }

    /**
     * Looks up the row whose channel_id equals channelID. The string is bound through ?, so it is
     * passed as a value and not spliced into the SQL. Returns the first row the cursor yields, or
     * null when nothing matches. Without ORDER BY, which of several duplicate channel_id rows
     * comes first is not fixed.
     */
    fun queryGetChannel(channelID: String): Channel?{
        val cursor = db!!.rawQuery("select * from $dbTable where "  + COLUMN_CHANNEL_ID +"=?", arrayOf(channelID))

        // Only the first matching row is mapped; any further matches are ignored.
        if(cursor.moveToFirst()) {
            // Same mapping as queryAll applied to a single row; the two copies must change
            // together.
            val channelID_Int=cursor.getInt(cursor.getColumnIndex(COLUMN_CHANNEL_ID))
            val channelName=cursor.getString(cursor.getColumnIndex(COLUMN_CHANNEL_NAME))
            val apiKey=cursor.getString(cursor.getColumnIndex(COLUMN_API_KEY))

            val channel= Channel(channelID_Int,  channelName, apiKey)

            channel.update_min = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATE_MIN))
            channel.update_sec = cursor.getInt(cursor.getColumnIndex(COLUMN_UPDATE_SEC))
            channel.channelAlarm=cursor.getInt(cursor.getColumnIndex(COLUMN_CHANNEL_ALARM))

            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD1_NAME))) {
                channel.fieldName1 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD1_NAME))
            }
            if ( !cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD2_NAME))) {
                channel.fieldName2 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD2_NAME))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD3_NAME))) {
                channel.fieldName3 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD3_NAME))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD4_NAME))) {
                channel.fieldName4 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD4_NAME))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD5_NAME))) {
                channel.fieldName5 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD5_NAME))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD6_NAME))) {
                channel.fieldName6 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD6_NAME))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD7_NAME))) {
                channel.fieldName7 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD7_NAME))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD8_NAME))) {
                channel.fieldName8 = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD8_NAME))
            }
            channel.alarm1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_ALARM))
            channel.alarm2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_ALARM))
            channel.alarm3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_ALARM))
            channel.alarm4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_ALARM))
            channel.alarm5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_ALARM))
            channel.alarm6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_ALARM))
            channel.alarm7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_ALARM))
            channel.alarm8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_ALARM))

            channel.alarmMin1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_ALARM_MIN))
            channel.alarmMin2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_ALARM_MIN))
            channel.alarmMin3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_ALARM_MIN))
            channel.alarmMin4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_ALARM_MIN))
            channel.alarmMin5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_ALARM_MIN))
            channel.alarmMin6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_ALARM_MIN))
            channel.alarmMin7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_ALARM_MIN))
            channel.alarmMin8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_ALARM_MIN))

            channel.alarmMax1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_ALARM_MAX))
            channel.alarmMax2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_ALARM_MAX))
            channel.alarmMax3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_ALARM_MAX))
            channel.alarmMax4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_ALARM_MAX))
            channel.alarmMax5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_ALARM_MAX))
            channel.alarmMax6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_ALARM_MAX))
            channel.alarmMax7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_ALARM_MAX))
            channel.alarmMax8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_ALARM_MAX))

            channel.round1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_ROUND))
            channel.round2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_ROUND))
            channel.round3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_ROUND))
            channel.round4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_ROUND))
            channel.round5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_ROUND))
            channel.round6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_ROUND))
            channel.round7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_ROUND))
            channel.round8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_ROUND))

            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD1_VALUE))) {
                channel.value1 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD2_VALUE))) {
                channel.value2 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD3_VALUE))) {
                channel.value3 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD4_VALUE))) {
                channel.value4 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD5_VALUE))) {
                channel.value5 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD6_VALUE))) {
                channel.value6 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD7_VALUE))) {
                channel.value7 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_VALUE))
            }
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN_FIELD8_VALUE))) {
                channel.value8 = cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_VALUE))
            }
            channel.graphMin1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_GRAPH_MIN))
            channel.graphMin2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_GRAPH_MIN))
            channel.graphMin3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_GRAPH_MIN))
            channel.graphMin4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_GRAPH_MIN))
            channel.graphMin5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_GRAPH_MIN))
            channel.graphMin6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_GRAPH_MIN))
            channel.graphMin7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_GRAPH_MIN))
            channel.graphMin8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_GRAPH_MIN))

            channel.graphMax1=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD1_GRAPH_MAX))
            channel.graphMax2=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD2_GRAPH_MAX))
            channel.graphMax3=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD3_GRAPH_MAX))
            channel.graphMax4=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD4_GRAPH_MAX))
            channel.graphMax5=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD5_GRAPH_MAX))
            channel.graphMax6=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD6_GRAPH_MAX))
            channel.graphMax7=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD7_GRAPH_MAX))
            channel.graphMax8=cursor.getFloat(cursor.getColumnIndex(COLUMN_FIELD8_GRAPH_MAX))

            channel.graphColor1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_COLOR))
            channel.graphColor2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_COLOR))
            channel.graphColor3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_COLOR))
            channel.graphColor4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_COLOR))
            channel.graphColor5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_COLOR))
            channel.graphColor6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_COLOR))
            channel.graphColor7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_COLOR))
            channel.graphColor8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_COLOR))

            channel.graphShow1=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD1_GRAPH_SHOW))
            channel.graphShow2=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD2_GRAPH_SHOW))
            channel.graphShow3=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD3_GRAPH_SHOW))
            channel.graphShow4=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD4_GRAPH_SHOW))
            channel.graphShow5=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD5_GRAPH_SHOW))
            channel.graphShow6=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD6_GRAPH_SHOW))
            channel.graphShow7=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD7_GRAPH_SHOW))
            channel.graphShow8=cursor.getInt(cursor.getColumnIndex(COLUMN_FIELD8_GRAPH_SHOW))

            if(cursor.getString(cursor.getColumnIndex(COLUMN_FIELD_UPDATED_TIME)) == null) {
                channel.updated_time = ""
            } else {
                channel.updated_time = cursor.getString(cursor.getColumnIndex(COLUMN_FIELD_UPDATED_TIME))
            }

            // The cursor is closed before the found channel is returned here, and again on the
            // not-found path below.
            cursor.close()
            return channel
        }
        // Reached when no row has this channel_id, including when the table is empty.
        cursor.close()
        return null
    }

    /**
     * Deletes the rows matching selection, a WHERE clause written without the keyword, using ?
     * placeholders filled from selectionArgs in order. For example, delete("channel_id=?",
     * arrayOf("12345")) removes every row for that channel and returns how many rows were deleted.
     */
    fun delete(selection: String, selectionArgs: Array<String>): Int{
        return db!!.delete(dbTable, selection, selectionArgs)
    }

    /**
     * Writes values into every row matching selection and returns the number of rows changed, or 0
     * when none match. Columns not present in values keep their stored contents. The selection
     * follows the same ? placeholder rules as delete.
     */
    fun update(values: ContentValues, selection: String, selectionargs: Array<String>): Int{
        return db!!.update(dbTable, values, selection, selectionargs)
    }

}

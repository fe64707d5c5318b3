/*
 * Checks DBManager end to end under Robolectric. The test inserts a row holding only id, name and
 * key, reads it back through both queryAll and queryGetChannel, updates a few columns and finally
 * deletes the row, asserting the row counts along the way.
 */
package com.solvovio.thingspeak

import android.content.ContentValues
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBManagerTest {
    /** A row stored with only id, name and key reads back with the column defaults. */
    @Test
    fun defaultsReadBackByBothQueries() {
        val db = DBManager(RuntimeEnvironment.getApplication())
        val values = ContentValues()
        // The id is put as a string, yet it reads back as the Int 42.
        values.put(db.COLUMN_CHANNEL_ID, "42")
        values.put(db.COLUMN_CHANNEL_NAME, "Lab")
        values.put(db.COLUMN_API_KEY, "K")
        db.insert(values)

        // One set of checks serves both queries, so they must map every column the same way.
        fun check(c: Channel) {
            assertEquals(42, c.id)
            assertEquals("Lab", c.name)
            assertEquals("K", c.api_key)
            assertEquals(5, c.update_min)
            assertEquals(1, c.channelAlarm)
            assertEquals("", c.updated_time)
            assertEquals("", c.fieldName1)
            assertEquals(listOf(1, 0, 0), listOf(c.alarm1, c.alarm2, c.alarm8))
            // Field 1 has its own alarm bounds, 6..30, while the other fields default to 0.
            assertEquals(listOf(6f, 30f, 0f, 0f), listOf(c.alarmMin1, c.alarmMax1, c.alarmMin2, c.alarmMax2))
            assertEquals(listOf(1, 0), listOf(c.round1, c.round8))
            // Graph bounds differ from field to field; the checked pairs are fields 1, 4, 7 and 8.
            assertEquals(listOf(0f, 40f, 40f, 100f, 0f, 20f, 400f, 800f),
                    listOf(c.graphMin1, c.graphMax1, c.graphMin4, c.graphMax4, c.graphMin7, c.graphMax7, c.graphMin8, c.graphMax8))
            assertEquals(listOf(R.color.color_pane1, R.color.color_pane2, R.color.color_pane8),
                    listOf(c.graphColor1, c.graphColor2, c.graphColor8))
            assertEquals(1, c.graphShow5)
        }
        check(db.queryAll().single())
        check(db.queryGetChannel("42")!!)
        // Lookup matches the stored id exactly, so a zero-padded id finds nothing.
        assertNull(db.queryGetChannel("042"))

        values.clear()
        values.put(db.COLUMN_FIELD_UPDATED_TIME, "2026-12-16T10:00:00Z")
        values.put(db.COLUMN_FIELD3_NAME, "Wind")
        values.put(db.COLUMN_FIELD3_VALUE, 7.5f)
        // update and delete return the number of rows they changed, here exactly one.
        assertEquals(1, db.update(values, db.COLUMN_CHANNEL_ID + "=?", arrayOf("42")))
        val c = db.queryGetChannel("42")!!
        assertEquals(listOf("2026-12-16T10:00:00Z", "Wind"), listOf(c.updated_time, c.fieldName3))
        assertEquals(7.5f, c.value3)
        assertEquals(1, db.delete(db.COLUMN_CHANNEL_ID + "=?", arrayOf("42")))
        assertEquals(0, db.queryAll().size)
        db.closeDB()
    }
}

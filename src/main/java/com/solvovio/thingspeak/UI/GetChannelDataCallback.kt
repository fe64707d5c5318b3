package com.solvovio.thingspeak.UI

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.Toast
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Receives a channel's latest feed (feeds.json?results=1) and stores it under the request's
 * channel id, which the request carries as its tag.
 */
class GetChannelDataCallback(private val activity: MainActivity, private val request: Request) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread { activity.tellUser(R.string.network_error) }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body()?.string()
        val stored = store(activity, request.tag() as Int, request.url().queryParameter("api_key"), body)
        activity.runOnUiThread {
            if (!stored) activity.tellUser(R.string.channel_not_found)
            activity.updateChannelList()
        }
    }

    companion object {
        /**
         * Stores the channel's name, field names, latest values and time. The row is inserted,
         * with apiKey, when the channel has none yet. An answer that is not a channel (the server
         * answers -1 to a wrong key or an unknown channel) stores nothing and gives false.
         */
        fun store(context: Context, channelID: Int, apiKey: String?, body: String?): Boolean {
            val json: JSONObject
            try {
                json = JSONObject(body)
            } catch (e: JSONException) {
                return false
            }
            val info = json.optJSONObject("channel") ?: return false
            val feeds = json.optJSONArray("feeds")
            val latest = if (feeds != null && feeds.length() > 0) feeds.getJSONObject(feeds.length() - 1) else null

            val dbManager = DBManager(context)
            val nameColumns = arrayOf(dbManager.COLUMN_FIELD1_NAME, dbManager.COLUMN_FIELD2_NAME,
                    dbManager.COLUMN_FIELD3_NAME, dbManager.COLUMN_FIELD4_NAME,
                    dbManager.COLUMN_FIELD5_NAME, dbManager.COLUMN_FIELD6_NAME,
                    dbManager.COLUMN_FIELD7_NAME, dbManager.COLUMN_FIELD8_NAME)
            val valueColumns = arrayOf(dbManager.COLUMN_FIELD1_VALUE, dbManager.COLUMN_FIELD2_VALUE,
                    dbManager.COLUMN_FIELD3_VALUE, dbManager.COLUMN_FIELD4_VALUE,
                    dbManager.COLUMN_FIELD5_VALUE, dbManager.COLUMN_FIELD6_VALUE,
                    dbManager.COLUMN_FIELD7_VALUE, dbManager.COLUMN_FIELD8_VALUE)

            val values = ContentValues()
            values.put(dbManager.COLUMN_CHANNEL_NAME, info.optString("name"))
            for (i in 0..7) {
                values.put(nameColumns[i], if (info.isNull("field" + (i + 1))) "" else info.optString("field" + (i + 1)))
                val value = latest?.optString("field" + (i + 1))?.toFloatOrNull()
                if (value != null) values.put(valueColumns[i], value)
            }
            if (latest != null) values.put(dbManager.COLUMN_FIELD_UPDATED_TIME, latest.optString("created_at"))

            if (dbManager.queryGetChannel(channelID.toString()) == null) {
                values.put(dbManager.COLUMN_CHANNEL_ID, channelID.toString())
                values.put(dbManager.COLUMN_API_KEY, apiKey)
                dbManager.insert(values)
            } else {
                dbManager.update(values, dbManager.COLUMN_CHANNEL_ID + "=?", arrayOf(channelID.toString()))
            }
            dbManager.closeDB()
            return true
        }
    }
}

/** Hides the loading indicator and shows the message: how a failed request ends. */
internal fun MainActivity.tellUser(message: Int) {
    spinKitView.visibility = View.GONE
    Toast.makeText(this, resources.getString(message), Toast.LENGTH_LONG).show()
}

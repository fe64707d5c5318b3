/*
 * A dialog that adds a channel, or edits or deletes a stored one, and reports the outcome to its
 * host activity. setChannel must be called before the first show(), because onCreate reads the
 * channel once to choose between add and edit mode. In add mode the dialog writes nothing to the
 * database and leaves storing the new id and key to the callback.
 */
package com.solvovio.thingspeak.UI.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R

/**
 * Adds a channel by id and read API key, or, once setChannel has been called, saves a changed key
 * or deletes that channel. activity must implement DialogCallback: it gets the new channel's id
 * and key, or -1 after a delete.
 */
class ChannelAddDialog(var activity: Activity) : Dialog(activity) {
    /**
     * Null means add mode; changes made after onCreate has run no longer affect the views.
     */
    private var channel: Channel? = null

    fun setChannel(channel: Channel?) {
        this.channel = channel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_channel_add)

        val etChannelId = findViewById<EditText>(R.id.etChannelId)
        val etApiKey = findViewById<EditText>(R.id.etApiKey)
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        val btnDelete = findViewById<Button>(R.id.btnDelete)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        // Kept in a local val so the click handlers use the channel seen at creation and smart
        // casts hold.
        val editing = channel
        if (editing == null) {
            btnDelete.visibility = View.GONE
        } else {
            etChannelId.setText(editing.id.toString())
            // The id is the key of the update below, so it is locked and only the key can change.
            etChannelId.isEnabled = false
            etApiKey.setText(editing.api_key)
            btnAdd.text = activity.resources.getString(R.string.save)
        }

        btnAdd.setOnClickListener {
            // Empty or non-numeric input, e.g. "" or "12a", gives null and is rejected with a
            // toast before anything is saved.
            val channelID = etChannelId.text.toString().toIntOrNull()
            val apiKey = etApiKey.text.toString()
            if (channelID == null) {
                Toast.makeText(activity, activity.resources.getString(R.string.enter_channel_id), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Edit mode writes the new key here; add mode stores nothing and only hands the pair
            // to the host.
            if (editing != null) {
                val dbManager = DBManager(activity)
                val values = ContentValues()
                values.put(dbManager.COLUMN_API_KEY, apiKey)
                dbManager.update(values, dbManager.COLUMN_CHANNEL_ID + "=?", arrayOf(channelID.toString()))
                dbManager.closeDB()
            }
            // The host is cast to DialogCallback only when a button is pressed; a host without it
            // throws ClassCastException here, after the dismiss and any database write.
            dismiss()
            (activity as DialogCallback).onChannelCreated(channelID, apiKey)
        }

        btnDelete.setOnClickListener {
            val dbManager = DBManager(activity)
            // editing is non-null here because the delete button is hidden in add mode; the host
            // then gets -1 and an empty key.
            dbManager.delete(dbManager.COLUMN_CHANNEL_ID + "=?", arrayOf(editing?.id.toString()))
            dbManager.closeDB()
            dismiss()
            (activity as DialogCallback).onChannelCreated(-1, "")
        }
    }

    interface DialogCallback {
        fun onChannelCreated(channelID: Int, api_key: String)
    }
}

/*
 * Lets the user pick one of twelve palette colors for a single graph field of a channel, and saves
 * the pick as a color resource id in that channel's database row. Callers must set fieldNum and
 * channel before the dialog is shown, because onCreate reads them to show the current color. When
 * a save changes at least one row, the activity is told through
 * FieldSettingsDialog.DialogCallback, so it must implement that interface. The owning
 * GraphSettingsDialog is then given the new resource id.
 */
package com.solvovio.thingspeak.UI.Dialogs

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import com.solvovio.thingspeak.InternalDB.model.Channel
import com.solvovio.thingspeak.InternalDB.model.DBManager
import com.solvovio.thingspeak.R

class ColorSettingsDialog(var activity: Activity, var dialog: GraphSettingsDialog) : Dialog(activity) {
    /**
     * Zero-based field index into colors and cols, so 0 means field 1 and 7 means field 8.
     */
    var fieldNum: Int = 0
    var channel: Channel? = null
    private lateinit var dbManager: DBManager

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_color_settings)

        // This listener is set before dbManager is assigned, which works only because a click
        // cannot happen until onCreate has finished.
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                dbManager.closeDB()
            }
        })

        dbManager = DBManager(activity)
        val colorPane = findViewById<LinearLayout>(R.id.selectedColor)
        // The stored graph colors are resource ids, not ARGB values. colors and cols are paired by
        // index, so colors[2] and COLUMN_FIELD3_COLOR both belong to field 3.
        val colors = arrayOf(channel?.graphColor1, channel?.graphColor2, channel?.graphColor3
            , channel?.graphColor4, channel?.graphColor5, channel?.graphColor6, channel?.graphColor7, channel?.graphColor8)
        val cols = arrayOf(dbManager.COLUMN_FIELD1_COLOR, dbManager.COLUMN_FIELD2_COLOR, dbManager.COLUMN_FIELD3_COLOR
            , dbManager.COLUMN_FIELD4_COLOR, dbManager.COLUMN_FIELD5_COLOR, dbManager.COLUMN_FIELD6_COLOR, dbManager.COLUMN_FIELD7_COLOR, dbManager.COLUMN_FIELD8_COLOR)

        // For example, fieldNum 2 resolves graphColor3 through resources to show the current
        // color.
        colorPane.setBackgroundColor(activity.resources.getColor(colors[fieldNum] as Int))

        val colorPanes = arrayOf(
            findViewById<LinearLayout>(R.id.color1)
            , findViewById<LinearLayout>(R.id.color2)
            , findViewById<LinearLayout>(R.id.color3)
            , findViewById<LinearLayout>(R.id.color4)
            , findViewById<LinearLayout>(R.id.color5)
            , findViewById<LinearLayout>(R.id.color6)
            , findViewById<LinearLayout>(R.id.color7)
            , findViewById<LinearLayout>(R.id.color8)
            , findViewById<LinearLayout>(R.id.color9)
            , findViewById<LinearLayout>(R.id.color10)
            , findViewById<LinearLayout>(R.id.color11)
            , findViewById<LinearLayout>(R.id.color12)
        )

        val paneColors = arrayOf(
            R.color.color_pane1
            , R.color.color_pane2
            , R.color.color_pane3
            , R.color.color_pane4
            , R.color.color_pane5
            , R.color.color_pane6
            , R.color.color_pane7
            , R.color.color_pane8
            , R.color.color_pane9
            , R.color.color_pane10
            , R.color.color_pane11
            , R.color.color_pane12
        )

        // Pane i is paired with paneColors[i], and both arrays hold exactly twelve entries.
        for (i in 0 .. 11) {
            colorPanes[i].setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The preview copies the clicked pane's drawable, so it changes even if the
                    // database update below changes no rows.
                    colorPane.background = v!!.background
                    val values = ContentValues()
                    // The resource id is saved, not the resolved color, which matches how
                    // colors[fieldNum] is read through getColor above.
                    values.put(cols[fieldNum], paneColors[i])
                    // The callbacks run only when the update reports more than zero rows changed
                    // for this channel id.
                    if (dbManager.update(values, dbManager.COLUMN_CHANNEL_ID + "=?"
                            , arrayOf(channel?.id.toString())) > 0) {
                        (activity as FieldSettingsDialog.DialogCallback).onFieldSettingsUpdated()
                        dialog.onFieldColorUpdated(paneColors[i])
                    }
                }
            })
        }
    }

    interface DialogCallback {
        fun onFieldColorUpdated(color: Int)
    }

}

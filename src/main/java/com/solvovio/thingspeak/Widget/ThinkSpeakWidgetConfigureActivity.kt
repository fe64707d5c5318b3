package com.solvovio.thingspeak.Widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.solvovio.thingspeak.R

/**
 * The configuration screen for the [ThinkSpeakWidget] AppWidget.
 */
class ThinkSpeakWidgetConfigureActivity : Activity() {
    /**
     * Stays invalid unless the launching intent supplies an ID; onCreate then finishes at once.
     */
    internal var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    internal lateinit var mAppWidgetText: EditText
    internal var mOnClickListener: View.OnClickListener = object: View.OnClickListener {
        override fun onClick(v: View) {
            val context = this@ThinkSpeakWidgetConfigureActivity

            // When the button is clicked, store the string locally
            val widgetText = mAppWidgetText.text.toString()
            saveTitlePref(context, mAppWidgetId, widgetText)

            // It is the responsibility of the configuration activity to update the app widget
            val appWidgetManager = AppWidgetManager.getInstance(context)
            ThinkSpeakWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId, 0)

            // Make sure we pass back the original appWidgetId
            val resultValue = Intent()
            // The host only completes placement when RESULT_OK comes back with the same widget ID.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            setResult(Activity.RESULT_OK, resultValue)
            finish()
        }
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.think_speak_widget_configure)
        mAppWidgetText = findViewById<EditText>(R.id.appwidget_text)
        findViewById<View>(R.id.add_button).setOnClickListener(mOnClickListener)

        // Find the widget id from the intent.
        val extras = intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Prefills the stored title for this widget, or the default text if none is stored.
        mAppWidgetText.setText(loadTitlePref(this@ThinkSpeakWidgetConfigureActivity, mAppWidgetId))
    }

    companion object {

        /**
         * Each widget's title lives in this file under the prefix plus its ID, so widget 7 uses
         * "appwidget_7".
         */
        private var PREFS_NAME: String = "com.solvovio.thingspeak.Widget.ThinkSpeakWidget"
        private var PREF_PREFIX_KEY: String = "appwidget_"

        // Write the title text to the SharedPreferences object for this widget
        internal fun saveTitlePref(context: Context, appWidgetId: Int, text: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putString(PREF_PREFIX_KEY + appWidgetId, text)
            // apply writes in the background, so the click handler does not wait on disk.
            prefs.apply()
        }

        // Read the title text from the SharedPreferences object for this widget.
        // If there is no preference saved, get the default from a resource
        internal fun loadTitlePref(context: Context, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The null default separates a title never saved from an empty one. A saved empty
            // string is returned as is.
            val titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
            if (titleValue != null) {
                return titleValue
            } else {
                return context.getString(R.string.appwidget_text)
            }
        }

        /**
         * Removes only this widget's title; titles of other widgets stay.
         */
        internal fun deleteTitlePref(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.apply()
        }
    }
}

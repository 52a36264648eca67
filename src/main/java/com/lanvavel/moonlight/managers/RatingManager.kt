/*
 * Shows a rating dialog at most once per install, tracked by a boolean in the Config.PREF_NAME
 * preferences.
 */
package com.lanvavel.moonlight.managers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R

/**
 * Asks once to rate the app; the store itself is not reached here.
 */
class RatingManager(private val mActivity: Activity) {
    fun tryToShowRating() {
        val prefs = mActivity.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(RATING_ASKED_PREF, false)) return
        // The flag is saved before the dialog shows, so the dialog is not asked for again, however
        // it is closed.
        prefs.edit().putBoolean(RATING_ASKED_PREF, true).apply()
        AlertDialog.Builder(mActivity).setMessage(R.string.rating_message).setPositiveButton(android.R.string.ok, null).show()
    }

    companion object {
        private const val RATING_ASKED_PREF = "rating_asked"
    }
}

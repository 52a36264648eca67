/*
 * Writes string and boolean preferences into the Config.PREF_NAME file, the same file
 * AppApplication reads the keys from.
 */
package com.lanvavel.moonlight.managers

import android.content.Context
import com.lanvavel.moonlight.Config

class AppManager(context: Context) {
    private val mPrefs = context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE)

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun setPref(key: String, value: String) = mPrefs.edit().putString(key, value).apply()

    fun setPref(key: String, value: Boolean) = mPrefs.edit().putBoolean(key, value).apply()
}

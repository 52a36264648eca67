package com.lanvavel.moonlight.managers

import android.content.Context
import com.lanvavel.moonlight.Config
import java.util.Locale

class LocaleManager(private val mContext: Context) {
    /**
     * The language chosen in the preferences, else the device's when it is available, else "en".
     */
    val language: String
        get() = mContext.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE).getString(Config.PREF_KEY_LANGUAGE, null)
            ?: Locale.getDefault().language.takeIf { Config.AVAILABLE_LANGUAGES.containsKey(it) }
            ?: "en"
}

/*
 * Holds app-wide settings in one singleton. It keeps mutable screen and NPC size values, a scale
 * factor and a chapter price, which are vars or mutable objects other code can change. It also
 * holds fixed preference key names, timeouts, NPC identifier strings and the language tables. The
 * init block fills NPC, mapping numeric IDs to those identifier strings, the first time the object
 * is accessed, so any later lookup sees the table already filled.
 */
package com.lanvavel.moonlight

import android.graphics.Point

object Config {

    val SCREEN_SIZE_RATIO = Point()
    val NPC_SIZE_RATIO = Point()
    val SCREEN_SIZE = Point()
    /**
     * Starts at 1.0f and is a var, so callers may overwrite it at runtime.
     */
    var RATIO = 1.0f

    /**
     * Keyed by a numeric NPC ID and filled only by the init block below with seven entries; IDs
     * that are not mapped, such as 8, return null from get.
     */
    val NPC = HashMap<Int, String>()

    var REPLAY_CHAPTER_PRICE = 0

    val AVAILABLE_LANGUAGES = mapOf(
            "fr" to "Français",
            "ru" to "P\u0443\u0441\u0441\u043a\u0438\u0439",
            "pt" to "Português",
            "es" to "Español",
            "de" to "Deutsch",
            "en" to "English"
    )

    /**
     * Same entries as AVAILABLE_LANGUAGES plus "pl"; the two maps are separate literals, so a
     * language added to one must also be added to the other.
     */
    val AVAILABLE_LANGUAGES_WITH_POLISH = mapOf(
            "fr" to "Français",
            "ru" to "P\u0443\u0441\u0441\u043a\u0438\u0439",
            "pt" to "Português",
            "es" to "Español",
            "de" to "Deutsch",
            "en" to "English",
            "pl" to "Polski"
    )

    const val MOONLIGHT_VERSION = 1

    const val PREF_NAME = "moonlight"
    const val PREF_KEY_LANGUAGE = "language_key"
    const val VOLUME_PREF = "volume"
    const val MUSIC_PREF = "sound"
    const val ANIMATION_PREF = "animation_key"
    const val SPEED_TEXT_PREF = "speed_text"
    const val CGU_AGREEMENT_PREF = "cgu_agreement"
    const val FIRST_LAUNCH_PREF = "first_launch"

    const val daysBeforeRegisterSuggest = 3

    // Environnement de développement
    const val CLEAN_DATA = false

    //Key with env
    const val PRIVATE_KEY_ANONYMOUS = "anonymous"
    const val PUBLIC_KEY_ANONYMOUS = "anonymous"
    const val SESSION_KEY = "session"
    const val PRIVATE_KEY = "private_key"
    const val PUBLIC_KEY = "public_key"

    // Request Timeout
    const val REQUEST_TIMEOUT = 10L

    const val NOTIFICATION_LONG = 2000L
    const val LOADING_SCREEN_GRACE_PERIOD = 500L

    // NPCs ID
    const val NEIL = "neil"
    const val ETHAN = "ethan"
    const val AARON = "aaron"
    const val BELIATH = "beliath"
    const val RAPHAEL = "raphael"
    const val IVAN = "ivan"
    const val VLADIMIR = "vladimir"
    const val LEANDRA = "leandra"

    // Story line
    const val INTRODUCTION_CHAPTER_ID = 38
    const val STORY_LINE_INTRO = 1

    //Key with env
    val privateKey: String
        get() = "aaron" + "Production" + "-" + PRIVATE_KEY
    /**
     * Like privateKey above, this builds a preference key name rather than a key value: "aaron" +
     * "Production" + "-" + "public_key" gives "aaronProduction-public_key", the key under which
     * LoginActivity stores the API public key.
     */
    val publicKey: String
        get() = "aaron" + "Production" + "-" + PUBLIC_KEY

    //Set NPC
    init {
        // The IDs are not contiguous; for example 8 and 12 to 16 have no entry.
        NPC[5] = VLADIMIR
        NPC[6] = BELIATH
        NPC[7] = RAPHAEL
        NPC[9] = ETHAN
        NPC[10] = AARON
        NPC[11] = IVAN
        NPC[17] = NEIL
    }
}

/*
 * Popup listing every name in Config.NPC, one per line, ordered by id.
 */
package com.lanvavel.moonlight.fragments.vampire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.fragments.CommonPopup

/**
 * The vampires' names, by id.
 */
class MenuVampiresDisconnectedFragment : CommonPopup(true) {
    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View =
        messageView(Config.NPC.toSortedMap().values.joinToString("\n"))
}

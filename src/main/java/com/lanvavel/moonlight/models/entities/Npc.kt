/*
 * Parcelable NPC id, the key that Live2dNpcsCheckerHandler looks up in Config.NPC.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Npc(val id: Int) : Parcelable

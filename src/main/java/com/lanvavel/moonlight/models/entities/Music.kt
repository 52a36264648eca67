/*
 * Parcelable music reference carried by a DialogScene; every field has a default.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Music(val id: Int = 0, val security: String = "", val type: String? = null) : Parcelable

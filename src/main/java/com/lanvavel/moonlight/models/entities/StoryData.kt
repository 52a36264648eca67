package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A story moment; the moments in [com.lanvavel.moonlight.models.entities.moments] hold their id.
 */
@Parcelize
open class StoryData : Parcelable {
    open val id: Int get() = 0
}

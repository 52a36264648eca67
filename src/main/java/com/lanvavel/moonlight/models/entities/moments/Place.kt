package com.lanvavel.moonlight.models.entities.moments

import com.lanvavel.moonlight.models.entities.StoryData
import kotlinx.parcelize.Parcelize

/**
 * Place story moment that holds only an id.
 */
@Parcelize
class Place(override val id: Int = 0) : StoryData()

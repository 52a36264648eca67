/*
 * Story moment with an id and, optionally, music, which StoryActivity hands to its music manager.
 */
package com.lanvavel.moonlight.models.entities.moments

import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.models.entities.StoryData
import kotlinx.parcelize.Parcelize

@Parcelize
class DialogScene(override val id: Int = 0, val music: Music? = null) : StoryData()

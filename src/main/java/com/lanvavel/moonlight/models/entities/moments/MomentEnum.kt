/*
 * Maps a story-data class to its moment constant by exact class identity, returning NULL for any
 * class not listed.
 */
package com.lanvavel.moonlight.models.entities.moments

import com.lanvavel.moonlight.models.entities.StoryData

enum class MomentEnum(internal var momentClass: Class<out StoryData>) {
    NULL(Null::class.java),
    PLACE(Place::class.java),
    SCENE(DialogScene::class.java);

    companion object {
        fun fromType(momentClass: Class<out StoryData>):MomentEnum {
            for(e in MomentEnum.values()) {
                // Identity comparison on Class objects means a subclass of a listed class does not
                // match.
                if (momentClass === e.momentClass) {
                    return e
                }
            }

            return MomentEnum.NULL
        }
    }
}

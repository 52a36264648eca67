package com.lanvavel.moonlight.models.entities.moments

/**
 * Lookup goes by exact class identity, so a subclass of a listed moment class maps to NULL.
 */
enum class MomentEnum(internal var momentClass: Class<out Moment>) {
    NULL(NullMoment::class.java),
    PLACE(PlaceMoment::class.java),
    SCENE(DialogSceneMoment::class.java);

    companion object {
        fun fromType(momentClass: Class<out Moment>):MomentEnum {
            for(e in MomentEnum.values()) {
                if (momentClass === e.momentClass) {
                    return e
                }
            }

            return MomentEnum.NULL
        }
    }
}

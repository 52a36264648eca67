/*
 * Reads PlayerData from Koin on each access, and the flag is true only when the session's
 * marketing data sets blackFriday to true.
 */
package com.lanvavel.moonlight.services

import com.lanvavel.moonlight.models.entities.PlayerData
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object BlackFridayService : KoinComponent {
    val isActive: Boolean
        get() = get<PlayerData>().session.marketing?.blackFriday == true
}

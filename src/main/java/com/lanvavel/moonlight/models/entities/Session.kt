/*
 * Parcelable session that the server returns, with the user, the key pair, optional marketing
 * flags and the current chapter, so it can travel in intents. Every field has a default, so
 * Session() stands for an empty session.
 */
package com.lanvavel.moonlight.models.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Session(
    val user: User = User(),
    val userSession: UserSession = UserSession(),
    val marketing: Marketing? = null,
    val currentChapterId: Int = 0
) : Parcelable {
    /**
     * Chapter id 0 means no story has been started.
     */
    fun currentStoryIsStarted() = currentChapterId != 0

    @Parcelize
    data class User(val id: Int = 0, val firstName: String? = null, val email: String? = null) : Parcelable

    @Parcelize
    data class UserSession(val publicKey: String = "", val privateKey: String = "") : Parcelable

    @Parcelize
    data class Marketing(var freeLevel: Boolean = false, val freeLevelAmount: Int = 2400, val blackFriday: Boolean = false) : Parcelable
}

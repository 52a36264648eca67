/*
 * Process-wide player state; isRegistered is true once the session's user has an email.
 */
package com.lanvavel.moonlight.models.entities

class PlayerData {
    var session = Session()
    var hasData = false
    val isRegistered get() = session.user.email != null
}

/*
 * Facebook user id and access token, which FirstnameFragment passes to fastRegister.
 */
package com.lanvavel.moonlight.models.entities

data class FacebookInfo(val userId: String, val accessToken: String)

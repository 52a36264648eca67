package com.lanvavel.moonlight.models.entities

/**
 * Error codes the server sends in the "code" field of an error body, for which a screen can
 * register its own handler.
 */
enum class ErrorSpecificCode(val code: Int) {
    FACEBOOK_NO_ACCOUNT(4041)
}

package com.lanvavel.moonlight.models.entities

/**
 * Wraps a LiveData value that is to be handled once, however many observers see it.
 */
class Event<out T>(private val content: T) {
    private var mHandled = false

    val contentIfNotHandled: T?
        get() = if (mHandled) null else content.also { mHandled = true }
}

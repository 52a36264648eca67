package com.lanvavel.moonlight.utils

import android.os.SystemClock
import android.view.View

private const val SINGLE_CLICK_DELAY = 1000L

/**
 * Ignores a tap that comes less than a second after the last one it let through.
 */
fun View.setOnSingleClickListener(listener: (View) -> Unit) {
    var lastClick = -SINGLE_CLICK_DELAY
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= SINGLE_CLICK_DELAY) {
            lastClick = now
            listener(it)
        }
    }
}

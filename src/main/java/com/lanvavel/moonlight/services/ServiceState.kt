package com.lanvavel.moonlight.services

/**
 * States a service reports in Message.what, as a bit set of flags.
 */
enum class ServiceState(val flag: Int) {
    FINISHED(1),
    FAILED(2)
}

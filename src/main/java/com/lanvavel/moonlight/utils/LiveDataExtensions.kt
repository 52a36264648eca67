/*
 * Makes an observer detach itself after its first delivery, with or without a lifecycle owner.
 */
package com.lanvavel.moonlight.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes only the next value, then removes the observer.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) = observeForever(once(observer))

fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) = observe(owner, once(observer))

/**
 * A value the LiveData already holds is delivered at once, so that current value, not a later one,
 * is the one seen.
 */
private fun <T> LiveData<T>.once(observer: Observer<T>) = object : Observer<T> {
    override fun onChanged(t: T) {
        removeObserver(this)
        observer.onChanged(t)
    }
}

package com.valtavo.esgard.util

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tracks whether the application is in the foreground or background
 * through lifecycle callbacks.
 */
object ForegroundTracker : DefaultLifecycleObserver {

    /**
     * Volatile so that callers on other threads see the latest onStart or onStop write without
     * locking.
     */
    @Volatile
    private var isInForeground = false

    /**
     * Returns true between the owner's onStart and onStop.
     */
    fun isAppInForeground(): Boolean = isInForeground

    /**
     * This is the exact inverse of isAppInForeground, so it also returns true before the first
     * onStart.
     */
    fun isAppInBackground(): Boolean = !isInForeground

    override fun onStart(owner: LifecycleOwner) {
        isInForeground = true
        Log.d(TAG, "Application entered Foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        isInForeground = false
        Log.d(TAG, "Application entered Background")
    }

    private const val TAG = "ForegroundTracker"
}

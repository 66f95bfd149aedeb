package com.valtavo.esgard

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.analytics.FirebaseAnalytics
import com.valtavo.esgard.util.ForegroundTracker
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.utils.FileManager

class AngApplication : Application() {
    companion object {
        lateinit var analytics: FirebaseAnalytics
    }

    override fun onCreate() {
        super.onCreate()
        // The stores are opened before any activity reads them.
        FileManager.initialize(this)
        MmkvManager.init(this)
        // The menu's theme switch stores "is_dark"; applying it here makes it survive a restart.
        AppCompatDelegate.setDefaultNightMode(if (FileManager.getBoolean("is_dark", false)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        analytics = FirebaseAnalytics.getInstance(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(ForegroundTracker)
    }
}

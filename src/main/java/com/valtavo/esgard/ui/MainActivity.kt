/*
 * Runs the main screen. onCreate opens MMKV, inflates the layout, attaches a pager adapter with
 * swiping turned off, then shows review, consent and permission prompts, copies assets through the
 * view model and loads servers. Its internal fields hold state that other code in the module reads
 * and sets: progress dialogs, consent information, connection and resume flags, and two MMKV
 * stores opened on first use. The lifecycle callbacks track time spent in the background, and
 * onStart relaunches the app once that time exceeds five minutes.
 */
package com.valtavo.esgard.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentInformation
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.databinding.ActivityMainBinding
import com.valtavo.esgard.ui.adapters.MainAdapter
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.ui.dialogs.CustomProgressDialog
import com.valtavo.esgard.ui.dialogs.ReviewDialogHelper
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.utils.FileManager
import com.valtavo.esgard.viewmodel.MainViewModel

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    OnLocaleChangedListener {

    /**
     * Starts as an empty string and can be observed as LiveData.
     */
    internal var currentConfigName = MutableLiveData<String>("")
    internal val mainViewModel: MainViewModel by viewModels()
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var mainAdapter: MainAdapter
    internal var rewardedProgress: CustomProgressDialog? = null
    internal var progressDialogConnect: CustomProgressDialog? = null
    internal var progressDialog: CustomProgressDialog? = null
    internal var testingProgressDialog: CustomProgressDialog? = null

    internal lateinit var consentInformation: ConsentInformation

    // Track previous state
    internal var wasInBackground = false
    /**
     * Wall-clock milliseconds recorded in onStop and compared in onStart against
     * BACKGROUND_THRESHOLD.
     */
    internal var lastBackgroundTime = 0L

    /**
     * Lazy, so the store opens on first access. If mmkvWithID returns null, that first access
     * throws IllegalStateException. Multi-process mode lets other processes open the same "MAIN"
     * store.
     */
    internal val mainStorage by lazy {
        MMKV.mmkvWithID(
            "MAIN",
            MMKV.MULTI_PROCESS_MODE
        ) ?: throw IllegalStateException("Failed to initialize mainStorage")
    }

    internal val settingsStorage by lazy {
        MMKV.mmkvWithID(
            "SETTING",
            MMKV.MULTI_PROCESS_MODE
        ) ?: throw IllegalStateException("Failed to initialize settingsStorage")
    }

    internal var isConnecting = false
    /**
     * Set true in onResume and false in onPause. It is already true before the first resume.
     */
    internal var resumed = true
    companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms.
         */
        const val BACKGROUND_THRESHOLD = 5 * 60 * 1000L // 5 minutes in milliseconds
        const val TAG = "MainActivity"
        /**
         * Assigned in onCreate before setupUI, which passes it to the review prompts.
         */
        lateinit var mainActivity: MainActivity
    }

    internal var pingListArray: MutableList<Int> = ArrayList()
    /**
     * MmkvManager.init and appConfigSelector run before super.onCreate. settingsInit is posted to
     * the main looper 100 ms later, so it runs after onCreate has returned. Any exception in this
     * block is logged and the activity finishes instead of crashing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            MmkvManager.init(this)
            appConfigSelector()
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    settingsInit(
                    )
                }, 100
            )
            super.onCreate(savedInstanceState)

            // Initialize dialogs
            initializeDialogs()

            // Initialize binding before using it
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // If this assignment moved below setupUI, setupUI would read the uninitialized
            // lateinit and throw, and the catch would then finish the activity.
            mainActivity = this

            // Setup ViewPager and Adapter
            setupUI()

            // Initialize components
            initializeComponents()
            AngApplication.analytics.logEvent("activity_main", null)
        } catch (e: Exception) {
            Log.e(TAG, "Error during onCreate", e)
            finish()
        }
    }



    /**
     * Initialize all dialogs
     */
    internal fun initializeDialogs() {
        // Every call builds four new dialogs and replaces any earlier instances held in these
        // fields.
        progressDialog = CustomProgressDialog(this)
        testingProgressDialog = CustomProgressDialog(this)
        progressDialogConnect = CustomProgressDialog(this)
        rewardedProgress = CustomProgressDialog(this)
    }


    /**
     * Setup UI and ViewPager
     */
    internal fun setupUI() {
        mainAdapter = MainAdapter(this)
        binding.viewPager.adapter = mainAdapter
        // ViewPager2 keeps two pages on each side of the current page created.
        binding.viewPager.offscreenPageLimit = 2
        // Swiping is off, so pages change only when code sets currentItem.
        binding.viewPager.isUserInputEnabled = false

        // Add page change callback
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
            }
        })

        // Show review, consent and system prompts
        showInAppReview(mainActivity)
        ReviewDialogHelper.showReviewDialogIfNeeded(mainActivity)
        showConsentForm()

        promptNotificationPermission()
        promptBatteryOptimization()
        showSystemMessage()

    }

    /**
     * Initialize app components
     */
    internal fun initializeComponents() {
        mainViewModel.copyAssets(assets)
        loadServers()
        increaseCount()
    }

    /**
     * Lifecycle methods
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate has called
        // loadServers.
        mainViewModel.reloadServerList()
        resumed = true
        VpnService.prepare(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the ad flag and empties the stored config strings, so the next launch starts
        // without them.
        FileManager.set("isSecondAdLoaded", false)
        FileManager.set("configs", "")
        FileManager.set("customConfigs", "")
    }

    override fun onStop() {
        super.onStop()
        wasInBackground = true
        lastBackgroundTime = System.currentTimeMillis()
    }

    override fun onStart() {
        super.onStart()
        // On the first start wasInBackground is false, so nothing is checked. Example: stopped at
        // t and started at t + 301000 gives 301000 > 300000, which restarts. A gap of exactly
        // 300000 does not restart.
        if (wasInBackground) {
            val timeInBackground = System.currentTimeMillis() - lastBackgroundTime
            if (timeInBackground > BACKGROUND_THRESHOLD) {
                // Only a restart resets the flag. After a shorter gap it stays true, and the next
                // onStop overwrites the timestamp.
                wasInBackground = false
                // Dismiss any open dialogs before restarting
                CustomDialogHelper.dismissAllDialogs()
                restartApp()
            }
        }
    }

    internal fun restartApp() {
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            // CLEAR_TASK together with NEW_TASK removes the existing task so the launch activity
            // starts fresh. finish() then closes this instance.
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            Log.e(TAG, "Error restarting app", e)
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Returns true for every item, marking it selected without any other action.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    /**
     * Both locale callbacks do nothing.
     */
    override fun onAfterLocaleChanged() {
        return
    }

    override fun onBeforeLocaleChanged() {
        return
    }
}

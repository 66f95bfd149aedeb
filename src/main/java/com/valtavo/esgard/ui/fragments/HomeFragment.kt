/*
 * Shows the main VPN-style home screen. It binds the fragment layout, updates an elapsed-time
 * label from the activity's view model while a connection is running, and handles back presses. It
 * also checks the Play install referrer once to pull a numeric referral code. A handler and the
 * connect-timeout limit are created in onCreate. The view-bound setup runs in onViewCreated and is
 * undone in onDestroyView and onDestroy. Everything reaches the activity through the nullable
 * mainActivity cast, so each step quietly does nothing once the fragment is detached.
 */
package com.valtavo.esgard.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.net.toUri
import androidx.viewpager2.widget.ViewPager2
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.R
import com.valtavo.esgard.databinding.FragmentMainBinding
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.utils.FileManager
import com.valtavo.esgard.utils.LocaleHandler
import java.util.Locale
import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {

    internal val TAG = "myapp"
    internal var _binding: FragmentMainBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only use it while the view
     * exists.
     */
    internal val binding get() = _binding!!
    internal var handler: Handler? = null
    internal var handlerCounter = 0
    /**
     * The "Already" flags, the back-press timestamp and the timeout state below are kept per
     * fragment instance and are not saved across recreation.
     */
    internal var isShowConnectMessage = false
    internal var backPressedTime = 0L
    internal var timeoutHandler: Handler? = null
    internal var timeoutRunnable: Runnable? = null
    internal var hasTimedOut = false


    // Ad Instances
    internal var rewardedAd: RewardedAd? = null
    internal var interstitialAd: InterstitialAd? = null
    internal var isLoadingAd = false
    internal var bannerPageChangeCallback: ViewPager2.OnPageChangeCallback? = null


    internal val mainStorage: MMKV by lazy {
        // Opened lazily on first access, in multi-process mode so other processes using the "MAIN"
        // id see the same data; a null instance is turned into an exception rather than left for
        // later callers.
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
            ?: throw IllegalStateException("Failed to initialize mainStorage")
    }
    internal var bannerHandler: Handler? = null
    internal var bannerRunnable: Runnable? = null

    internal var adLoadCallback: RewardedAdLoadCallback? = null
    internal var localeHandler: LocaleHandler? = null

    internal val mainActivity: MainActivity?
        get() = activity as? MainActivity
    
    /**
     * The callback is created enabled, and onViewCreated ties its registration to the view
     * lifecycle so it is removed with the view.
     */
    internal val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackPress()
        }
    }

    /**
     * Reads the pager from the activity's binding, not this fragment's, because the pages live in
     * MainActivity.
     */
    internal fun handleBackPress() {
        val mainActivity = this.mainActivity ?: return
        val binding = mainActivity.binding
        val viewPager = binding.viewPager
        
        if (viewPager.currentItem != 0) {
            // If not on the first page (Home), go to Home
            viewPager.setCurrentItem(0, true)
        } else {
            // If already on Home, handle double press to exit
            val currentTime = System.currentTimeMillis()
            // Exit needs two presses within 2000 ms: presses at 10000 and 11500 differ by 1500 and
            // close the task. Presses at 10000 and 12500 differ by 2500, so the timestamp is reset
            // and the toast shows again.
            if (currentTime - backPressedTime < 2000) {
                mainActivity.finishAffinity()
                return
            }
            backPressedTime = currentTime
            Toast.makeText(mainActivity, getString(R.string.back_pressed), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Initialize handler on the main looper
        handler = Handler(Looper.getMainLooper())
        
        // This writes a companion value, so the latest fragment created sets the limit for every
        // instance.
        MAX_HANDLER_COUNTER = FileManager.getInt("connectTimeout", 40)
    }

    companion object {

        internal var MAX_HANDLER_COUNTER = 40  // Fallback default, will be set from FileManager
        const val HANDLER_DELAY_MS = 1000L


        private fun postMockReferral(fragment: HomeFragment) {
             fragment.activity?.runOnUiThread {
                 if (fragment.isAdded) {
                     Log.d(fragment.TAG, "Running MOCK Silent Referral")
                     fragment.processSilentReferral("999999")
                 }
             }
        }
    }

    internal fun setupTimerObserver() {
        // Uses viewLifecycleOwner, so this must only run after onCreateView; the observer stops
        // with the view.
        mainActivity?.mainViewModel?.timerResultAction?.observe(viewLifecycleOwner) { seconds: Int? ->
            if (mainActivity?.mainViewModel?.isRunning?.value == true) {
                // The label only changes while isRunning is true, and a null emission would throw
                // here.
                binding.lblTime.text = secondsToTime(seconds!!)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root itself.
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        setupClickListeners()


        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clear binding reference
        _binding = null
    }

    /**
     * Removes all pending posts so no queued runnable touches the fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clean up handler
        handler?.removeCallbacksAndMessages(null)
        handler = null
        cancelTimeout()
        timeoutHandler = null
        timeoutRunnable = null
        bannerHandler?.removeCallbacksAndMessages(null)
        bannerPageChangeCallback = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewModel()

        setupTimerObserver()
        setupUi()

        // This is false when there is no activity, no view model or a null isRunning value.
        val isConnected = mainActivity?.mainViewModel?.isRunning?.value == true
        setupBanners(isConnected)

        // register back press callback
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)

        // Check for Install Referrer
        checkInstallReferrer()
    }

    internal fun setupUi() {

        
    }

    /**
     * Locale.US keeps ASCII digits whatever the device language. Hours are not wrapped: 3725 gives
     * "01:02:05" and 90000 gives "25:00:00".
     */
    internal fun secondsToTime(seconds: Int): String {
        return String.format(
            Locale.US, "%02d:%02d:%02d",
            seconds / 3600,
            (seconds / 60) % 60,
            seconds % 60
        )
    }

    internal fun shareText(text: String) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // The chooser lets the user pick the target app; a failure is only logged.
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing text", e)
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no app handles
     * it.
     */
    internal fun rateApp() {
        val appPackageName = context?.packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$appPackageName".toUri()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            })
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$appPackageName".toUri()))
        }
    }

    internal fun sendEmail(to: String) {
        try {
            // ACTION_SENDTO with a mailto URI limits the choices to apps that handle email
            // addresses.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = "mailto:$to".toUri()
            }
            startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: Exception) {
            Log.e(TAG, "Error sending email", e)
        }
    }

    /**
     * Runs on every onViewCreated, but the two stored values below make it a one-time check in
     * practice.
     */
    internal fun checkInstallReferrer() {
        // Check "Already Checked" Flag
        if (FileManager.getBoolean("hasCheckedReferrer", false)) return
        
        // Check "Already Set" Flag
        if (FileManager.getLong("referrer", 0L) > 0) return

        val context = context ?: return
        try {
            // The connection is asynchronous, so the result arrives later in the listener, not
            // before this method returns.
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        // Only an OK response sets hasCheckedReferrer, so any other response code
                        // leaves the check to run again the next time the view is created.
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                val response = referrerClient.installReferrer
                                val referrerUrl = response.installReferrer ?: ""
                                
                                // Mark as checked regardless of result
                                FileManager.set("hasCheckedReferrer", true)
                                
                                if (referrerUrl.isNotEmpty()) {
                                    // Every non-digit is dropped, so "ref=12ab34" yields "1234".
                                    val potentialCode = referrerUrl.replace(Regex("[^0-9]"), "") // Extract just numbers
                                    
                                    // Referrers containing utm_source are ignored even when they
                                    // hold digits, so campaign links are not taken as codes.
                                    if (potentialCode.isNotEmpty() && !referrerUrl.contains("utm_source")) {
                                        // If we find numbers and it's NOT a standard UTM campaign, treat as code
                                        activity?.runOnUiThread {
                                            if (isAdded) {
                                                processSilentReferral(potentialCode)
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error parsing referrer", e)
                            } finally {
                                // The connection is closed in finally so it ends whether or not
                                // parsing succeeded; errors on close are swallowed.
                                try { referrerClient.endConnection() } catch (e: Exception) {}
                            }
                        }
                        else -> {} // Service Unavailable, etc.
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Install Referrer Client Error", e)
        }
    }

}

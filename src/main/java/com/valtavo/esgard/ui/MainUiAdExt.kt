/*
 * Extension functions on MainActivity that handle the activity's one-time prompts and the steps
 * around a second interstitial ad. The consent, notification, battery and review prompts each
 * check a condition first. The battery and review prompts keep counters in storage, so later calls
 * can decide whether to ask again. The message dialogs take their text and link from FileManager
 * keys, and show nothing when the text is empty. showSecondAd leads to connectAfterAd, either
 * through the ad callbacks or through a 6000 ms timeout, and both share one main-looper Handler.
 */
package com.valtavo.esgard.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.permissionx.guolindev.PermissionX
import com.valtavo.esgard.AdManager
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.ui.fragments.connectUiChange
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.utils.FileManager

fun MainActivity.showConsentForm() {
    try {
        val params = ConsentRequestParameters.Builder().build()
        // The ConsentInformation is kept on the activity, so the success callback can read
        // isConsentFormAvailable once the async update has finished.
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(this, params,
            {
                // When no form is available, nothing more happens. Otherwise
                // loadAndShowConsentFormIfRequired decides from the consent status whether to
                // display the form.
                if (consentInformation.isConsentFormAvailable) {
                    loadAndShowConsentForm()
                }
            },
            { error: FormError? ->
                error?.let {
                    Log.e("MainActivity", "Consent error: ${it.message}")
                }
            }
        )
    } catch (e: Exception) {
        Log.e("MainActivity", "Error showing consent form", e)
    }
}
fun MainActivity.loadAndShowConsentForm() {
    try {
        // Load or display errors reach this callback instead of being thrown. The catch below
        // covers only exceptions raised by the call itself.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { error: FormError? ->
            error?.let {
                Log.e("MainActivity", "Form error: ${it.message}")
            }
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error loading consent form", e)
    }
}
fun MainActivity.showSystemMessage() {
    try {
        // An empty stored message means no dialog. The !! makes a null value throw, and the catch
        // at the end logs it.
        val message = FileManager.getString("message", "")!!
        if (message.isNotEmpty()) {
            val dialogUrl = FileManager.getString("dialogUrl", "")
            // hasDialogUrl sets both the positive button label and whether that button opens the
            // stored link.
            val hasDialogUrl = dialogUrl != ""
            val dialogPosLabel = if (hasDialogUrl) {
                getString(R.string.join_channel)
            } else {
                getString(R.string.ok)
            }
            val title = getString(R.string.system_message)
            CustomDialogHelper.customDialog(
                title,
                message,
                dialogPosLabel,
                getString(R.string.close),
                { _, dialog ->
                    if (hasDialogUrl) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(dialogUrl)
                        // The link opens through ACTION_VIEW, and the dialog is then dismissed
                        // either way.
                        startActivity(intent)
                    }
                    dialog.dismiss()
                },
                { _, dialog -> dialog.dismiss() },
                this,
                hasDialogUrl,
                false
            )
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error showing system message", e)
    }
}
fun MainActivity.promptNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip this
    // prompt.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        try {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
            // The rationale flag is false both before the first request and after the user chose
            // not to be asked again. So the custom dialog appears only in those states, and only
            // while the permission is missing.
            if (!hasPermission && !shouldShow) {
                val title = getString(R.string.permission_title)
                val message = getString(R.string.permission_message)
                CustomDialogHelper.customDialog(
                    title,
                    message,
                    getString(R.string.permission_allow),
                    getString(R.string.permission_deny),
                    { _, dialog ->
                        dialog.dismiss()
                        // The system request starts only after the user taps allow in the custom
                        // dialog. Either result is recorded as an analytics event.
                        PermissionX.init(this)
                            .permissions(android.Manifest.permission.POST_NOTIFICATIONS)
                            .request { allGranted, _, _ ->
                                if (allGranted) {
                                    AngApplication.analytics.logEvent("notification_granted", null)
                                } else {
                                    AngApplication.analytics.logEvent("notification_not_granted", null)
                                }
                            }
                    },
                    { _, dialog -> dialog.dismiss() },
                    this,
                    true
                )
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error requesting notification permission", e)
        }
    }
}
fun MainActivity.promptBatteryOptimization() {
    try {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Nothing happens when the app is already exempt from battery optimization.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val prefs = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            // Prompt once by default, twice for Samsung
            val prompts = prefs.getInt("battery_prompt_count", 0)
            val manufacturer = android.os.Build.MANUFACTURER.lowercase()
            val isSamsung = manufacturer.contains("samsung")
            // For example, a Samsung device with a stored count of 1 still gets the prompt (1 <
            // 2). Another maker with a count of 1 does not (1 < 1 is false).
            val shouldShow = when {
                isSamsung -> prompts < 2
                else -> prompts < 1
            }
            if (!shouldShow) return
            val message = when {
                prompts == 0 -> getString(R.string.battery_permission_message)
                isSamsung -> getString(R.string.battery_permission_message)
                else -> getString(R.string.battery_permission_message)
            }
            CustomDialogHelper.customDialog(
                getString(R.string.battery_permission_title),
                message,
                getString(R.string.permission_allow),
                getString(R.string.permission_deny),
                { _, dialog ->
                    dialog.dismiss()
                    // The count is written from the value read when the dialog was built, so
                    // tapping either button raises it by exactly one.
                    prefs.edit().putInt("battery_prompt_count", prompts + 1).apply()

                    try {
                        // Both branches open this package's App Info screen.
                        if (isSamsung && prompts == 0) {
                            // First Samsung attempt: App Info
                            fallbackToAppInfo(packageName)
                        } else {
                            fallbackToAppInfo(packageName)
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Primary navigation failed, falling back to App Info", e)
                        fallbackToAppInfo(packageName)
                    }
                },
                { _, dialog ->
                    dialog.dismiss()
                    // Increment prompt count even on dismiss
                    prefs.edit().putInt("battery_prompt_count", prompts + 1).apply()
                },
                this,
                true
            )
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error requesting battery optimization", e)
    }
}

/**
 * Starts the system App Info screen for the given package in a new task. If starting it throws,
 * the error is logged and not passed on.
 */
private fun MainActivity.fallbackToAppInfo(packageName: String) {
            // Open app info as last resort
    try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e2: Exception) {
                Log.e("MainActivity", "Completely failed to open any settings", e2)
    }
}
fun MainActivity.connectAfterAd(
    handler: Handler
) {
        try {
            // Stop the progress dialog to avoid stuck UI
            handler.postDelayed({
                testingProgressDialog?.dismiss()
            }, 1400)
            // The tag follows the "f" plus item id naming that ViewPager2's FragmentStateAdapter
            // gives its pages, so this finds the page currently shown.
            val tag = "f" + binding.viewPager.currentItem
            val currentFragment =
                supportFragmentManager.findFragmentByTag(tag) as? HomeFragment
            Utils.stopVService(this@connectAfterAd)
            // connectUiChange runs only on a fragment that is added and has a view. Otherwise the
            // lookup is repeated after the same delay, and nothing happens if the result is still
            // not a HomeFragment.
            if (currentFragment != null && currentFragment.isAdded && currentFragment.view != null) {
                handler.postDelayed(
                    { currentFragment.connectUiChange() },
                    1500
                )
            } else {
                handler.postDelayed({
                    // try to get again the fragment
                    val newFragment =
                        supportFragmentManager.findFragmentByTag(tag)
                    if (newFragment is HomeFragment) {
                        newFragment.connectUiChange()
                    }
                }, 1500)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error in connectAfterAd", e)
            testingProgressDialog?.dismiss()
        }
    }
fun MainActivity.showSecondAd() {
        try {
            // The loading dialog stays up until connectAfterAd dismisses it, or until the catch
            // below does.
            testingProgressDialog?.show(getString(R.string.loading_servers))
            var loadAdDone = false
            // Timeout for second ad: 6000ms
            val handler = Handler(Looper.getMainLooper())
            // The timeout connects only when no callback has fired yet. Once the ad has started
            // showing, loadAdDone is set, so connecting then waits for dismissal or failure.
            val timeoutRunnable = Runnable {
                if (loadAdDone) return@Runnable else {
                    // Timeout reached, force connect
                    connectAfterAd(handler)
                }
            }
            // If interstitialAd2 is null, no ad shows and no callback fires, so this 6000 ms
            // timeout is then the only path to connectAfterAd.
            handler.postDelayed(timeoutRunnable, 6000)
            // The callback is attached before show is called, so the show, dismiss and failure
            // events of this ad reach it.
            AdManager.interstitialAd2?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        AngApplication.analytics.logEvent("ad_bc_showed", null)
                        loadAdDone = true
                    }
                    override fun onAdDismissedFullScreenContent() {
                        // Each dismissed ad adds one to the stored "theme" value.
                        FileManager.set("theme", FileManager.getInt("theme") + 1)
                        loadAdDone = true
                        connectAfterAd(handler)
                    }
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        AngApplication.analytics.logEvent("ad_bc_failed_show", null)
                        loadAdDone = true
                        connectAfterAd(handler)
                    }
                }
            // The shared reference is cleared right after show is called. A later call then finds
            // null and relies on the timeout, unless AdManager has stored a new ad by then.
            AdManager.interstitialAd2?.show(this)

            // Set to null after showing
            AdManager.interstitialAd2 = null
        } catch (e: Exception) {
            Log.e("MainActivity", "Error showing second ad", e)
            testingProgressDialog?.dismiss()
        }
}
fun MainActivity.showConnectMessage() {
    // Returns early so no dialog is built for an activity that is finishing or already destroyed.
    if (isFinishing || isDestroyed) return
    try {
        val message = FileManager.getString("connectMessage", "")!!
        if (message.isNotEmpty()) {
            // The join link comes from the "channel" key. A non-empty value switches the positive
            // button to the join label and makes it open the link.
            val joinUrl = FileManager.getString("channel", "")
            val hasJoinUrl = joinUrl != ""
            CustomDialogHelper.customDialog(
                getString(R.string.connected_successful),
                message,
                if (hasJoinUrl) getString(R.string.join_channel) else getString(R.string.ok),
                getString(R.string.close),
                { _, dialog ->
                    if (hasJoinUrl) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(joinUrl)
                        startActivity(intent)
                    }
                    dialog.dismiss()
                },
                { _, dialog -> dialog.dismiss() },
                this,
                hasJoinUrl,
                false
            )
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error showing connect message", e)
    }
}
fun MainActivity.increaseCount() {
    // Each call adds one to the stored "appOpenCount".
    FileManager.set("appOpenCount", FileManager.getInt("appOpenCount") + 1)
}

private const val KEY_LAUNCH_COUNT = "launch_count"
private const val LAUNCH_COUNT_THRESHOLD = 3
/**
 * With the threshold of 3, calls that find stored counts of 0, 1 and 2 only raise the count. The
 * call that finds 3 requests the review flow instead.
 */
fun MainActivity.showInAppReview(activity: Activity) {
    try {
        val count = FileManager.getInt(KEY_LAUNCH_COUNT)
        
        if (count >= LAUNCH_COUNT_THRESHOLD) {
            val manager = ReviewManagerFactory.create(activity)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            // If the request fails, the count stays at the threshold, so every later call asks for
            // the review flow again.
            request.addOnCompleteListener { task: Task<ReviewInfo> ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    // The reset ignores the flow's result, so the counter goes back to 0 whenever
                    // the launched flow completes.
                    flow.addOnCompleteListener { _: Task<Void> ->
                        // Reset counter after review
                        FileManager.set(KEY_LAUNCH_COUNT, 0)
                    }
                }
            }
        } else {
            // Below the threshold the count grows by one per call, and no review is requested.
            FileManager.set(KEY_LAUNCH_COUNT, count + 1)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error showing in-app review", e)
    }
}

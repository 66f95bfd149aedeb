/*
 * Loads up to two interstitial ads in parallel at splash time, each racing its own CountDownTimer,
 * then decides from both outcomes whether to show the first ad and whether to stop the VPN before
 * opening MainActivity. loadAdsParallel resets the shared fields ad1Status and ad2Status. For each
 * ad, the first of load, load failure, timeout or setup exception moves its status off 0 and calls
 * checkAllFinished; later outcomes are dropped by the 0 checks. Once neither status is 0,
 * executeFinalAction either shows ad 1, whose dismissal or show failure runs handleAdClosed, or
 * goes straight to proceedAfterAd.
 */
package com.valtavo.esgard.ui

import android.content.Intent
import android.os.CountDownTimer
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.valtavo.esgard.AdManager
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.utils.FileManager

/**
 * The statuses and both ad references are reset before any load starts, because every callback
 * acts only while its status is still 0.
 */
fun SplashActivity.loadAdsParallel() {
    if (shouldInterrupt()) {
        showRetryButton()
        return
    }

    // Ad status: 0 = pending, 1 = loaded, -1 = failed or timed out
    ad1Status = 0
    ad2Status = 0
    shouldKeepVpnAlive = false
    isAdShowing = false

    mInterstitialAd = null
    AdManager.interstitialAd2 = null

    // Cleared here and set to true only when ad 2 actually loads, so a value left from an earlier
    // launch does not carry over.
    FileManager.set("isSecondAdLoaded", false)

    val useSecondAd = FileManager.getBoolean("isBcAd")
    loadFirstAd()

    // With the second ad disabled, ad 2 counts as loaded (1), so ad 1 alone decides. For example,
    // if ad 1 then times out, executeFinalAction sees -1 and 1 and keeps the VPN without showing
    // anything.
    if (useSecondAd) {
        loadSecondAdParallel()
    } else {
        ad2Status = 1
        checkAllFinished()
    }
}

fun SplashActivity.loadFirstAd() {
    try {
        val timeout = FileManager.getInt("firstAdTimeout").toLong()
        Log.d("splash", "Starting Ad 1 with timeout: $timeout")

        ad1Timer?.cancel()
        // Ticks every 100 ms over firstAdTimeout milliseconds and moves the bar from 50 toward 70.
        // With a timeout of 5000 and 2500 ms left, elapsed is 2500 and progress is 50 + 10 = 60.
        // The bar is only raised, never lowered, and the timer cancels itself once the status
        // leaves 0.
        ad1Timer = object : CountDownTimer(timeout, 100) {
            override fun onTick(millisUntilFinished: Long) {
                if (ad1Status != 0) {
                    cancel()
                    return
                }
                val elapsed = timeout - millisUntilFinished
                val progress = 50 + ((elapsed.toFloat() / timeout) * 20).toInt()
                runOnUiThread { if (binding.progressBar.progress < progress) binding.progressBar.progress = progress }
            }
            // The status is set to -1 only if it is still pending, so a timeout that fires after a
            // load or failure changes nothing.
            override fun onFinish() {
                if (ad1Status == 0) {
                    Log.e("splash", "Ad 1 Timeout triggered")
                    AngApplication.analytics.logEvent("ad_sp_timeout", null)
                    ad1Status = -1
                    checkAllFinished()
                }
            }
        }.start()

        val adRequest = AdRequest.Builder().build()
        val adId = FileManager.getString("splashToken", "")

        InterstitialAd.load(this, adId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d("splash", "Ad 1 Loaded")
                AngApplication.analytics.logEvent("ad_sp_loaded", null)
                // The timer is cancelled before the checks. An ad that arrives after a timeout has
                // already set -1 is discarded and never stored.
                ad1Timer?.cancel()
                if (isActivityDestroyed) return
                if (ad1Status != 0) return
                mInterstitialAd = ad
                setupFirstAdCallbacks()
                ad1Status = 1
                checkAllFinished()
            }
            override fun onAdFailedToLoad(err: LoadAdError) {
                Log.e("splash", "Ad 1 Failed: $err")
                AngApplication.analytics.logEvent("ad_sp_failed_load", null)
                ad1Timer?.cancel()
                if (isActivityDestroyed) return
                if (ad1Status != 0) return
                mInterstitialAd = null
                ad1Status = -1
                checkAllFinished()
            }
        })

    } catch (e: Exception) {
        Log.e("splash", "Error starting Ad 1", e)
        // Marking the ad failed on any setup exception keeps checkAllFinished from waiting forever
        // on a 0 status.
        ad1Status = -1
        checkAllFinished()
    }
}

fun SplashActivity.loadSecondAdParallel() {
    try {
        val timeout = FileManager.getInt("secondAdTimeout").toLong()
        Log.d("splash", "Starting Ad 2 with timeout: $timeout")

        ad2Timer?.cancel()
        ad2Timer = object : CountDownTimer(timeout, 100) {
            override fun onTick(millisUntilFinished: Long) {
                if (ad2Status != 0) {
                    cancel()
                    return
                }
                val elapsed = timeout - millisUntilFinished
                // The second timer moves the bar from 70 toward 90, above the first ad's band.
                val progress = 70 + ((elapsed.toFloat() / timeout) * 20).toInt()
                runOnUiThread { if (binding.progressBar.progress < progress) binding.progressBar.progress = progress }
            }
            override fun onFinish() {
                if (ad2Status == 0) {
                    Log.e("splash", "Ad 2 Timeout triggered")
                    AngApplication.analytics.logEvent("ad_bc_timeout", null)
                    ad2Status = -1
                    checkAllFinished()
                }
            }
        }.start()

        val adRequest = AdRequest.Builder().build()
        val adId = FileManager.getString("bcToken", "")

        InterstitialAd.load(this, adId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d("splash", "Ad 2 Loaded")
                AngApplication.analytics.logEvent("ad_bc_loaded", null)
                ad2Timer?.cancel()
                if (isActivityDestroyed) return
                if (ad2Status != 0) return
                // The second ad is stored on AdManager rather than the activity and flagged as
                // loaded in FileManager. Nothing in this flow shows it.
                AdManager.interstitialAd2 = ad
                FileManager.set("isSecondAdLoaded", true)
                ad2Status = 1
                checkAllFinished()
            }
            override fun onAdFailedToLoad(err: LoadAdError) {
                Log.e("splash", "Ad 2 Failed: $err")
                AngApplication.analytics.logEvent("ad_bc_failed_load", null)
                ad2Timer?.cancel()
                if (isActivityDestroyed) return
                if (ad2Status != 0) return
                AdManager.interstitialAd2 = null
                FileManager.set("isSecondAdLoaded", false)
                ad2Status = -1
                checkAllFinished()
            }
        })

    } catch (e: Exception) {
        Log.e("splash", "Error starting Ad 2", e)
        ad2Status = -1
        checkAllFinished()
    }
}

/**
 * Timers and load callbacks call this from their own threads, so the check is moved onto the UI
 * thread. It returns while either status is 0 and fills the bar only when both have settled.
 */
fun SplashActivity.checkAllFinished() {
    runOnUiThread {
        if (shouldInterrupt()) return@runOnUiThread
        Log.d("splash", "CheckAllFinished -> Ad1: $ad1Status, Ad2: $ad2Status")
        if (ad1Status == 0 || ad2Status == 0) {
            Log.d("splash", "Still waiting for an ad to complete...")
            return@runOnUiThread
        }
        binding.progressBar.progress = 100
        executeFinalAction()
    }
}

/**
 * Ad 1's status decides whether an ad is shown, and ad 2's status decides whether the VPN stays
 * up. For example, with ad1 = 1 and ad2 = -1 the ad is shown and the flag stays false, so
 * handleAdClosed stops the VPN afterwards. Only when both fail is the VPN stopped here.
 */
fun SplashActivity.executeFinalAction() {
    if (ad1Status == 1) {
        if (ad2Status == 1) {
            Log.d("splash", "MATRIX: Ad1[OK] + Ad2[OK] -> Show Ad1, Keep VPN")
            shouldKeepVpnAlive = true
        } else {
            Log.d("splash", "MATRIX: Ad1[OK] + Ad2[FAIL] -> Show Ad1, Stop VPN")
            shouldKeepVpnAlive = false
        }
        // After show, navigation continues from the callbacks set in setupFirstAdCallbacks, not
        // from this method.
        mInterstitialAd?.show(this)
    } else {
        if (ad2Status == 1) {
            Log.d("splash", "MATRIX: Ad1[FAIL] + Ad2[OK] -> No Show, Keep VPN")
            shouldKeepVpnAlive = true
        } else {
            Log.d("splash", "MATRIX: Both[FAIL] -> No Show, Stop VPN")
            shouldKeepVpnAlive = false
            stopVPN(this)
        }
        proceedAfterAd()
    }
}

fun SplashActivity.setupFirstAdCallbacks() {
    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            isAdShowing = true
            Log.d("splash", "Ad 1 Showing")
            AngApplication.analytics.logEvent("ad_sp_showed", null)
            // The show time is stored for the cooldown that shouldShowAd checks.
            FileManager.set("last_ad_time", System.currentTimeMillis())
        }
        override fun onAdDismissedFullScreenContent() {
            isAdShowing = false
            Log.d("splash", "Ad 1 Dismissed")
            handleAdClosed()
        }
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            isAdShowing = false
            Log.e("splash", "Ad 1 Failed to Show")
            AngApplication.analytics.logEvent("ad_sp_failed_show", null)
            handleAdClosed()
        }
        override fun onAdClicked() { SplashActivity.adClicked = true }
    }
}

/**
 * Runs on dismissal or show failure of ad 1. It applies the VPN decision made in
 * executeFinalAction and moves on, unless the activity is gone or a stop was requested.
 */
fun SplashActivity.handleAdClosed() {
    if (isActivityDestroyed) return
    if (SplashActivity.isNeedToStop) {
        showRetryButton()
        return
    }

    SplashActivity.adClicked = false
    // The stored theme counter goes up by one each time the ad closes.
    FileManager.set("theme", FileManager.getInt("theme") + 1)

    if (shouldKeepVpnAlive) {
        Log.d("splash", "Ad closed. Keeping VPN alive (Ad 2 ready)")
    } else {
        Log.d("splash", "Ad closed. Stopping VPN (Ad 2 failed or N/A)")
        stopVPN(this)
    }
    proceedAfterAd()
}

fun SplashActivity.proceedAfterAd() {
    if (shouldInterrupt()) {
        showRetryButton()
        return
    }
    try {
        // The processing flag is cleared before leaving the splash.
        isProcessingRequest.set(false)
        proceedToMainActivity()
    } catch (e: Exception) {
        Log.e("splash", "Error in proceedAfterAd", e)
        proceedToMainActivitySafely()
    }
}

fun SplashActivity.proceedToMainActivity() {
    if (isActivityDestroyed) return
    try {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    } catch (e: Exception) {
        Log.e("splash", "Error proceeding to main activity", e)
        proceedToMainActivitySafely()
    }
}

/**
 * finish sits in finally, so the splash closes even when MainActivity cannot be started.
 */
fun SplashActivity.proceedToMainActivitySafely() {
    try {
        startActivity(Intent(this, MainActivity::class.java))
    } catch (e: Exception) {
        Log.e("splash", "Critical error - cannot start MainActivity", e)
    } finally {
        finish()
    }
}

/**
 * An intent flagged as a restart never shows an ad. Otherwise all three conditions must hold:
 * splash ads are enabled, the open count has reached timeForActivateAds, and the cooldown has
 * passed.
 */
fun SplashActivity.shouldShowAd(): Boolean {
    if (intent.getBooleanExtra("restart", false)) return false
    return try {
        val timeForActivate = FileManager.getInt("timeForActivateAds")
        val appOpenCount = FileManager.getInt("appOpenCount")
        val isSplashAd = FileManager.getBoolean("isSplashAd")
        val lastTime = FileManager.getLong("last_ad_time", 0L)
        val cooldown = FileManager.getInt("showAdsCooldown", 1800)
        // The cooldown is in seconds and the stored time in milliseconds, hence the factor of
        // 1000. With the default of 1800 s, at least 1,800,000 ms must pass. A missing
        // last_ad_time reads as 0, so the first check always passes.
        val isTimeToShow = System.currentTimeMillis() - lastTime >= cooldown * 1000L

        isSplashAd && appOpenCount >= timeForActivate && isTimeToShow
    } catch (e: Exception) {
        Log.e("splash", "Error checking shouldShowAd", e)
        false
    }
}

/*
 * Extension functions on HomeFragment that run the home screen's banner carousel, overflow menu,
 * button handlers, rewarded and interstitial ad flows and simple info dialogs, all driven by
 * settings read from FileManager. They share state held in HomeFragment fields: bannerHandler,
 * bannerRunnable and bannerPageChangeCallback for autoplay, and rewardedAd, isLoadingAd,
 * hasTimedOut, timeoutHandler, timeoutRunnable and adLoadCallback for the rewarded flow. A
 * rewarded request starts at the add-time button, goes through showRewardedAd, and then
 * loadRewardedAd if no ad is cached. A 20-second timeout races the load callback, and
 * resetRewardedAdState clears everything after success or reported failure. The connect path goes
 * from showEstablishConnectionDialog through an optional interstitial to proceedForConnect, which
 * runs once the ad closes, fails or is skipped.
 */
package com.valtavo.esgard.ui.fragments

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.ui.SplashActivity
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.utils.FileManager
import com.valtavo.esgard.utils.LocaleHandler

/**
 * Builds the carousel from the stored banner list and filters entries by the isConnected flag. It
 * shows the slider only when at least one usable banner remains, and hides mapMock in every
 * branch.
 */
fun HomeFragment.setupBanners(isConnected: Boolean) {
    try {
        // Banner list is stored as Base64-encoded JSON
        val encodedData = FileManager.getString("banners", "W10=")
        // Invalid Base64 makes decode throw IllegalArgumentException, which the outer catch
        // handles by hiding the slider.
        val decodedBytes = android.util.Base64.decode(encodedData, android.util.Base64.DEFAULT)
        val decodedString = String(decodedBytes)

        // Text that is not a JSON array throws JSONException here, handled by the same catch.
        val jsonArray = org.json.JSONArray(decodedString)
        val bannerModels = mutableListOf<com.valtavo.esgard.ui.adapters.BannerModel>()

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)

            // A missing "active" key counts as active, so only an explicit false skips the entry.
            val isActive = obj.optBoolean("active", true)
            if (!isActive) continue

            // Entries flagged show_when_connected are dropped while disconnected. Entries without
            // the flag appear in both states.
            val showWhenConnected = obj.optBoolean("show_when_connected", false)
            if (showWhenConnected && !isConnected) continue

            val url = obj.optString("url", "")
            val image = obj.optString("image", "")

            // optString returns an empty string for missing keys, so entries lacking either url or
            // image are dropped silently.
            if (url.isNotEmpty() && image.isNotEmpty()) {
                bannerModels.add(com.valtavo.esgard.ui.adapters.BannerModel(url, image))
            }
        }

        if (bannerModels.isNotEmpty()) {
            binding.bannerSlider.visibility = View.VISIBLE
            binding.mapMock.visibility = View.GONE

            // Shuffle banners
            bannerModels.shuffle()

            // Setup banner adapter
            val adapter = com.valtavo.esgard.ui.adapters.BannerAdapter(
                bannerModels,
                onBannerClick = { url ->
                    try {
                        // A malformed URL or one no app can open makes startActivity throw, so the
                        // error is logged instead of crashing.
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error opening banner URL: $url", e)
                    }
                }
            )

            binding.bannerSlider.adapter = adapter

            // Margin between pages
            val pageMarginPx = (5 * resources.displayMetrics.density).toInt()
            // The 5 dp margin is converted to whole pixels by truncation, e.g. a density of 2.75
            // gives 13.75, which becomes 13 px.
            binding.bannerSlider.setPageTransformer(
                androidx.viewpager2.widget.MarginPageTransformer(pageMarginPx)
            )

            // Infinite scroll logic
            if (bannerModels.size > 1) {
                // The start index lies near the middle of the Int range and is a multiple of the
                // list size, so it maps to the first banner and leaves room to scroll far either
                // way. With 2 banners, 1073741823 % 2 = 1, giving 1073741822. With 3 banners the
                // remainder is 0, giving 1073741823.
                val startPosition = (Int.MAX_VALUE / 2) - ((Int.MAX_VALUE / 2) % bannerModels.size)
                binding.bannerSlider.setCurrentItem(startPosition, false)
                setupAutoSwipe(binding.bannerSlider)
            } else {
                // A single banner gets no autoplay, and any runnable left from an earlier call
                // with more banners is removed so it stops advancing.
                binding.bannerSlider.setCurrentItem(0, false)
                bannerRunnable?.let { bannerHandler?.removeCallbacks(it) }
            }

        } else {
            binding.bannerSlider.visibility = View.GONE
            binding.mapMock.visibility = View.GONE
        }

    } catch (e: Exception) {
        // Any parse failure hides both views, so a bad stored value leaves no carousel rather than
        // a broken one.
        Log.e(TAG, "Error parsing banners JSON", e)
        binding.bannerSlider.visibility = View.GONE
        binding.mapMock.visibility = View.GONE
    }
}

/**
 * Advances the pager one page every 3500 ms on the main looper, pauses while the user drags and
 * restarts once scrolling settles.
 */
fun HomeFragment.setupAutoSwipe(viewPager: ViewPager2) {

    // Avoid multiple handlers
    bannerRunnable?.let { bannerHandler?.removeCallbacks(it) }
    bannerHandler = Handler(Looper.getMainLooper())

    bannerRunnable = object : Runnable {
        override fun run() {
            // There is no wraparound. Autoplay just moves forward from the mid-range start
            // position.
            val nextItem = viewPager.currentItem + 1
            viewPager.setCurrentItem(nextItem, true)

            // Reposting itself keeps the loop alive until removeCallbacks is called on this
            // runnable.
            bannerHandler?.postDelayed(this, 3500) // 3.5 sec
        }
    }

    bannerHandler?.postDelayed(bannerRunnable!!, 3500)

    // Only one page-change listener stays registered, even across repeated calls.
    bannerPageChangeCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
    bannerPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)

            when (state) {
                ViewPager2.SCROLL_STATE_DRAGGING -> {
                    // User started swiping → stop autoplay
                    bannerRunnable?.let {
                        bannerHandler?.removeCallbacks(it)
                    }
                }

                // IDLE also follows each automatic smooth scroll, so the post made in run() is
                // replaced here. The 3500 ms delay therefore counts from the end of each
                // animation.
                ViewPager2.SCROLL_STATE_IDLE -> {
                    // Scroll finished → restart autoplay
                    bannerRunnable?.let {
                        bannerHandler?.removeCallbacks(it)
                        bannerHandler?.postDelayed(it, 3500)
                    }
                }
            }
        }
    }
    viewPager.registerOnPageChangeCallback(bannerPageChangeCallback!!)
}

fun HomeFragment.setupClickListeners() {
    // localeHandler stays null when the fragment has no context, and the language menu item then
    // does nothing.
    localeHandler = context?.let { LocaleHandler(it) }

    binding.btnConnect.setOnClickListener {
        handleConnectButtonClick()
    }

    binding.imgMenu.setOnClickListener { view ->
        showPopupMenu(view)
    }

    binding.imgReferral.setOnClickListener {
        handleReferralButtonClick()
    }

    binding.btnAddMoreTime.setOnClickListener {
        AngApplication.analytics.logEvent("ad_reward_clicked", null)
        // The progress dialog is shown before showRewardedAd. Every failure path dismisses it, and
        // so do a successful reward and an ad dismissal.
        mainActivity!!.rewardedProgress?.show(getString(R.string.loading_ads))
        showRewardedAd()
    }

    binding.btnChangeServer.setOnClickListener {
        showServerSelectionDialog()
    }
}

fun HomeFragment.showPopupMenu(view: View) {
    // The menu's theme label is chosen from the stored is_dark flag at the moment the menu opens.
    val contextThemeWrapper = ContextThemeWrapper(requireContext(), R.style.CustomPopupTheme)
    val popup = PopupMenu(contextThemeWrapper, view)
    popup.menuInflater.inflate(R.menu.main_menu, popup.menu)

    val isDark = FileManager.getBoolean("is_dark", false)
    val themeItem = popup.menu.findItem(R.id.nav_theme)
    themeItem.title =
        getString(if (isDark) R.string.switch_to_light else R.string.switch_to_dark)

    popup.setOnMenuItemClickListener { item ->
        when (item.itemId) {
            R.id.nav_theme -> {
                // The flag is saved before reloadApp, so the restarted app starts with the new
                // theme. The toggle uses the isDark value captured when the menu was built.
                if (isDark) {
                    FileManager.set("is_dark", false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    reloadApp()
                } else {
                    FileManager.set("is_dark", true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    reloadApp()
                }
                true
            }

            R.id.nav_language -> {
                localeHandler?.showLanguageSelectionDialog(requireActivity())
                true
            }

            R.id.nav_share -> {
                showShareDialog()
                AngApplication.analytics.logEvent("menu_share_clicked", null)
                true
            }

            R.id.nav_rate -> {
                rateApp()
                AngApplication.analytics.logEvent("menu_rate_clicked", null)
                true
            }

            R.id.nav_contact -> {
                val email = FileManager.getString("email", "contact@mail.example")
                sendEmail(email)
                AngApplication.analytics.logEvent("menu_email_clicked", null)
                true
            }

            R.id.nav_about -> {
                showAboutDialog()
                true
            }

            else -> false
        }
    }
    popup.show()
}
fun HomeFragment.reloadApp() {
    // Starts SplashActivity as the root of a fresh task, clearing the current one, then finishes
    // the current activity.
    val intent = Intent(mainActivity!!, SplashActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    mainActivity!!.startActivity(intent)
    mainActivity!!.finish()
}

/* =========================
   REWARDED AD
   ========================= */

fun HomeFragment.resetRewardedAdState() {
    // Nulling adLoadCallback makes a callback from a load that is still pending fail the identity
    // check in loadRewardedAd, so it is ignored.
    rewardedAd = null
    hasTimedOut = false
    isLoadingAd = false

    // The pending timeout is removed before its handler is dropped. Otherwise it could still fire
    // and show a failure dialog later.
    timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
    timeoutRunnable = null
    timeoutHandler = null

    adLoadCallback = null
}

// --- Dialogs ---
fun HomeFragment.failedToLoadRewardedDialog() {
    // The dialog appears only while the fragment is attached and its activity alive. An early
    // return also skips the progress dismissal and the state reset below.
    if (!isAdded || isDetached) return
    val ctx = context ?: return
    val act = activity ?: return
    if (act.isFinishing || act.isDestroyed) return

    CustomDialogHelper.customDialog(
        getString(R.string.failed_to_load_ad),
        getString(R.string.failed_to_load_ad_desc),
        getString(R.string.ok),
        "",
        { _, d -> d.dismiss() },
        { _, _ -> },
        ctx,
        false
    )

    // Dismissing progress, logging and resetting here means every reported failure ends the load
    // completely.
    mainActivity!!.rewardedProgress?.dismiss()
    AngApplication.analytics.logEvent("ad_reward_failed", null)

    resetRewardedAdState()
}

fun HomeFragment.earnedRewardDialog() {
    // Uses the same lifecycle guards as the failure dialog. It only informs the user, and
    // handleRewardEarned does the state changes.
    if (!isAdded || isDetached) return
    val ctx = context ?: return
    val act = activity ?: return
    if (act.isFinishing || act.isDestroyed) return

    CustomDialogHelper.customDialog(
        getString(R.string.earned_reward),
        getString(R.string.earned_reward_desc),
        getString(R.string.thanks),
        "",
        { _, dialog -> dialog.dismiss() },
        { _, _ -> },
        ctx,
        false
    )
}

// --- Load Ad ---
fun HomeFragment.loadRewardedAd(onAdLoaded: (() -> Unit)? = null) {
    // A second call during a load returns without registering its onAdLoaded lambda, so that
    // caller is never notified.
    if (isLoadingAd) {
        Log.d("Rewarded", "Already loading ad, skipping...")
        return
    }

    isLoadingAd = true
    hasTimedOut = false
    rewardedAd = null

    val adRequest = AdRequest.Builder().build()
    // The timeout starts before the request, so its 20 seconds cover the whole load.
    startTimeout()

    // The callback is stored so each of its methods can check that it still belongs to the current
    // load.
    adLoadCallback = object : RewardedAdLoadCallback() {

        override fun onAdLoaded(ad: RewardedAd) {
            // The timeout has already reported failure (its dialog clears this load's callback), so
            // a late ad is discarded instead of being shown.
            if (hasTimedOut || adLoadCallback !== this) {
                Log.e("Rewarded", "Loaded AFTER timeout -> ignored")
                isLoadingAd = false
                return
            }

            cancelTimeout()
            rewardedAd = ad
            isLoadingAd = false

            Log.d("Rewarded", "Ad Loaded")
            onAdLoaded?.invoke()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Failure is reported only for the current, not-yet-timed-out load, because the
            // timeout or a reset has already handled the others.
            if (!hasTimedOut && adLoadCallback === this) {
                failedToLoadRewardedDialog()
                cancelTimeout()
                Log.e("Rewarded", "Failed to load: $error")
            }

            // Flags are cleared in every case, so a new load can start afterwards.
            rewardedAd = null
            isLoadingAd = false
        }
    }

    RewardedAd.load(
        mainActivity!!,
        FileManager.getString("rewardToken", "ca-app-pub-3940256099942544/5224354917"),
        adRequest,
        adLoadCallback!!
    )
}

/**
 * If neither load callback arrives within 20000 ms, the load is marked as timed out and the
 * failure dialog is shown. That dialog's reset then clears hasTimedOut and adLoadCallback again.
 */
fun HomeFragment.startTimeout() {
    timeoutHandler = Handler(Looper.getMainLooper())

    timeoutRunnable = Runnable {
        hasTimedOut = true
        rewardedAd = null
        isLoadingAd = false

        mainActivity!!.rewardedProgress?.dismiss()
        failedToLoadRewardedDialog()
    }

    timeoutHandler?.postDelayed(timeoutRunnable!!, 20000)
}

fun HomeFragment.cancelTimeout() {
    // Only the pending post is removed. The handler and runnable fields stay set until
    // resetRewardedAdState clears them.
    timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
}

// --- Show Ad ---
fun HomeFragment.showRewardedAd() {

    // hasTimedOut survives only when a timeout fired but its dialog returned early through the
    // lifecycle guards. The next click then reports failure straight away.
    if (hasTimedOut) {
        mainActivity!!.rewardedProgress?.dismiss()
        failedToLoadRewardedDialog()
        return
    }

    if (rewardedAd == null) {
        mainActivity!!.rewardedProgress?.show(getString(R.string.loading_ads))

        // onAdLoaded runs only on a successful load. Load failures and timeouts show their own
        // dialog and never reach this lambda.
        loadRewardedAd {
            mainActivity?.runOnUiThread {
                if (rewardedAd != null) {
                    showLoadedAd(rewardedAd!!)
                } else {
                    mainActivity!!.rewardedProgress?.dismiss()
                    failedToLoadRewardedDialog()
                }
            }
        }
        return
    }

    // A cached ad, such as the one preloaded after a dismissal, is shown without a new request.
    showLoadedAd(rewardedAd!!)
}

fun HomeFragment.showLoadedAd(ad: RewardedAd) {
    // Cancelling the timeout first stops it from firing while the ad is on screen.
    cancelTimeout()

    ad.show(mainActivity!!) {
        // The reward lambda runs when the user earns the reward and hides the add-time button.
        handleRewardEarned()
    }

    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.e("Rewarded", "Failed to show: $adError")

            mainActivity!!.rewardedProgress?.dismiss()
            failedToLoadRewardedDialog()
            rewardedAd = null
        }

        override fun onAdDismissedFullScreenContent() {
            mainActivity!!.rewardedProgress?.dismiss()
            rewardedAd = null
            // Preloading after a dismissal lets a later click show an ad at once.
            loadRewardedAd()
        }

        override fun onAdClicked() {}
        override fun onAdImpression() {}
        override fun onAdShowedFullScreenContent() {}
    }
}

// --- Reward ---
fun HomeFragment.handleRewardEarned() {
    // Resetting state before the UI changes leaves no stale ad or timeout behind. The button is
    // then hidden, disabled and relabelled.
    earnedRewardDialog()
    AngApplication.analytics.logEvent("ad_reward_success", null)

    resetRewardedAdState()

    binding.btnAddMoreTime.visibility = View.GONE
    mainActivity!!.rewardedProgress?.dismiss()

    binding.btnAddMoreTime.isEnabled = false
    binding.btnAddMoreTime.text = getString(R.string.speed_boosted)
}
/* =========================
   INTERSTITIAL AD
   ========================= */

fun HomeFragment.loadInterstitialAd(onDone: () -> Unit) {
    // The interstitial is shown as soon as it loads. onDone runs on load failure, show failure and
    // dismissal, and also when no activity is attached.
    val adRequest = AdRequest.Builder().build()


    val acToken = FileManager.getString("acToken", "")

    InterstitialAd.load(
        mainActivity!!,
        acToken,
        adRequest,
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                showInterstitial(onDone)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                interstitialAd = null
                onDone()
            }
        }
    )
}

fun HomeFragment.showInterstitial(onDone: () -> Unit) {
    // With the fragment detached there is nothing to show the ad on, so the flow continues without
    // it.
    val activity = activity ?: run {
        onDone()
        return
    }

    // The callback is attached before show, so dismissal and failure events reach onDone.
    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            interstitialAd = null
            onDone()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            interstitialAd = null
            onDone()
        }
    }
    if (interstitialAd != null)
        interstitialAd?.show(activity)
    else onDone()
}
/**
 * Enables ads once the open count, minus one, reaches the stored threshold. With
 * timeForActivateAds 3, appOpenCount 4 gives 3 >= 3, which is true, while 3 gives 2 >= 3, which is
 * false. Any read error disables ads.
 */
fun HomeFragment.shouldShowAd(): Boolean {
    return try {
        val activateCount = FileManager.getInt("timeForActivateAds")
        val currentCount = FileManager.getInt("appOpenCount")

        (currentCount - 1) >= activateCount
    } catch (e: Exception) {
        Log.e(TAG, "Error checking shouldShowAd", e)
        false
    }
}
/**
 * The checks run in order: the isAcAd flag, then the open-count threshold, then the lifecycle
 * guards. A failed guard returns without calling proceedForConnect, so no connection starts.
 */
fun HomeFragment.showEstablishConnectionDialog() {

    val isAcAd = FileManager.getBoolean("isAcAd", false)

    //  If ad not enabled → directly proceed
    if (!isAcAd) {
        proceedForConnect()
        return
    }

    if (shouldShowAd()) {
        if (!isAdded || isDetached) return

        val ctx = context ?: return
        val act = activity ?: return
        if (act.isFinishing || act.isDestroyed) return

        // The dialog cannot be cancelled and hides its second button, so its single button is the
        // only way forward. That button loads the interstitial and connects in onDone.
        CustomDialogHelper.customDialog(
            getString(R.string.best_server_found),
            getString(R.string.click_to_establish),
            getString(R.string.establish_connection),
            "",
            btnGoodListener = { _, dialog ->
                dialog.dismiss()

                //  Load AC Ad then proceed
                loadInterstitialAd {
                    proceedForConnect()
                }
            },
            btnBadListener = { _, _ -> },
            context = ctx,
            showBtnBad = false,
            isCancelable = false
        )
    } else {
        // ❌ Not eligible for ad → proceed directly
        proceedForConnect()
    }
}

/* =========================
   Dialogs
   ========================= */

fun HomeFragment.showShareDialog() {
    // The share link carries the package name and the stored referralId. A missing id yields
    // referrer=0.
    if (!isAdded || isDetached) return
    val ctx = context ?: return
    val act = activity ?: return
    if (act.isFinishing || act.isDestroyed) return

    CustomDialogHelper.customDialog(
        getString(R.string.share_app),
        getString(R.string.share_desc),
        getString(R.string.share_button),
        "",
        btnGoodListener = { _, dialog ->
            val referralId = FileManager.getLong("referralId", 0L)

            shareText(
                "https://play.google.com/store/apps/details?id=" + ctx.packageName + "&referrer=" + referralId
            )
            dialog.dismiss()
        },
        btnBadListener = { _, _ -> },
        context = ctx,
        showBtnBad = false,
        isCancelable = true
    )
}

/**
 * Same lifecycle guards as the other dialogs. This one can be cancelled and only closes itself.
 */
fun HomeFragment.showAboutDialog() {
    if (!isAdded || isDetached) return
    val ctx = context ?: return
    val act = activity ?: return
    if (act.isFinishing || act.isDestroyed) return

    CustomDialogHelper.customDialog(
        getString(R.string.about),
        getString(R.string.info_desc),
        getString(R.string.close),
        "",
        btnGoodListener = { _, dialog ->
            dialog.dismiss()
        },
        btnBadListener = { _, _ -> },
        context = ctx,
        showBtnBad = false,
        isCancelable = true
    )
}

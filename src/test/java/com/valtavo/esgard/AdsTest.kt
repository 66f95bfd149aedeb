/*
 * Drives the app's ad flows through the shared host: splash ads on a second open, the second ad
 * shown on a connect press, the rewarded "add more time" button, and the splash helpers called
 * directly. Each test first changes the API data or FileManager keys. It then pumps the host's
 * looper until a screen text or state appears, and reads back the keys the ad code writes
 * (last_ad_time, theme, isSecondAdLoaded). The VPN counts as running while its service class name
 * is in host.services. Stop requests are counted from the broadcast intents that carry
 * MSG_STATE_STOP.
 */
package com.valtavo.esgard

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.gson.JsonArray
import com.valtavo.esgard.ui.AdPreparationCallback
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.SplashActivity
import com.valtavo.esgard.ui.checkUserCountry
import com.valtavo.esgard.ui.executeFinalAction
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.ui.fragments.showLoadedAd
import com.valtavo.esgard.ui.fragments.startTimeout
import com.valtavo.esgard.ui.handleAdClosed
import com.valtavo.esgard.ui.loadAdsParallel
import com.valtavo.esgard.ui.shouldShowAd
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AdsTest : AppTest() {
    /**
     * Compared with the entries of host.services to tell whether the VPN service is running.
     */
    private val vpn = "com.valtavo.esgard.service.V2RayVpnService"
    /**
     * Throws if the top activity is not a MainActivity or holds no HomeFragment.
     */
    private fun home() = (host.top as MainActivity).supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    /**
     * The broadcast list keeps every earlier intent, so tests compare this count before and after
     * a step. An intent with no "key" extra reads as 0 and is not counted.
     */
    private fun stops() = shadowOf(host.app).broadcastIntents.count { it.action == AppConfig.BROADCAST_ACTION_SERVICE && it.getIntExtra("key", 0) == AppConfig.MSG_STATE_STOP }

    /** Opens the app once (the open count reaches timeForActivateAds), then opens it again: the splash ad flow runs. */
    private fun reopen(): SplashActivity {
        // The first run only raises the open count. Finishing its main screen means the count of
        // MainActivity instances below sees the second run alone.
        startToMain().finish()
        host.pump(300)
        val splash = host.launch()
        // The testing_servers text shows that the splash screen is up before its ads run.
        assertTrue(onScreen(text(R.string.testing_servers)))
        assertTrue(host.pump(30_000) { host.top is MainActivity })
        // The pump returns true only if a second MainActivity appears within one second, so this
        // asserts that the ad flow opens exactly one main screen.
        assertFalse(host.pump(1000) { host.activities.count { it.get() is MainActivity } > 1 })
        return splash
    }

    private fun connect() {
        home().binding.btnConnect.performClick()
        assertTrue(onScreen(text(R.string.connected), 30_000))
    }

    @Test
    fun splashAdShownAndVpnKeptForSecondAd() {
        reopen()
        assertTrue(FileManager.getLong("last_ad_time") > 0)
        assertEquals(1, FileManager.getInt("theme"))
        assertTrue(FileManager.getBoolean("isSecondAdLoaded"))
        // Holds for the whole 1.5 s: the VPN service never leaves host.services while the second
        // ad waits.
        assertFalse(host.pump(1500) { vpn !in host.services })
    }

    @Test
    fun emptyAdConfigsOpenOneMainScreen() {
        // Both ad config keys are emptied. Two launches must still give one main screen and an
        // open count of 2.
        api.getAsJsonObject("import").apply { add("adsNormalConfig", JsonArray()); addProperty("adsCustomConfig", "") }
        startToMain().finish()
        host.pump(300)
        host.launch()
        assertTrue(host.pump(30_000) { host.top is MainActivity })
        host.pump(1000)
        assertEquals(1, host.activities.count { it.get() is MainActivity })
        assertEquals(2, FileManager.getInt("appOpenCount"))
    }

    @Test
    fun splashAdsFailingStopVpnAndGoOn() {
        api.getAsJsonObject("import").getAsJsonObject("settings").apply {
            addProperty("splashToken", ""); addProperty("bcToken", "")
            // The 600 000 ms timeouts outlast every pump in this test, so any progress comes from
            // the loads failing on the empty tokens.
            addProperty("firstAdTimeout", 600_000); addProperty("secondAdTimeout", 600_000)
        }
        reopen()
        // A failed splash flow records no ad time, leaves the second ad unflagged, and stops the
        // VPN within 5 s.
        assertEquals(0L, FileManager.getLong("last_ad_time"))
        assertFalse(FileManager.getBoolean("isSecondAdLoaded"))
        assertTrue(host.pump(5000) { vpn !in host.services })
    }

    @Test
    fun connectPressShowsSecondAdThenConnects() {
        reopen()
        home().binding.btnConnect.performClick()
        // The press shows the loaded second ad: "theme" moves to 2 and the flag is cleared before
        // the connection dialog appears.
        assertTrue(host.pump(3000) { FileManager.getInt("theme") == 2 })
        assertFalse(FileManager.getBoolean("isSecondAdLoaded"))
        assertTrue(onScreen(text(R.string.establish_connection), 30_000))
        host.click(text(R.string.establish_connection))
        assertTrue(onScreen(text(R.string.connected), 30_000))
        assertTrue(vpn in host.services)
    }

    @Test
    fun addMoreTimeRewardRetiresButton() {
        startToMain()
        connect()
        host.click(text(R.string.add_more_time))
        assertTrue(onScreen(text(R.string.earned_reward_desc)))
        val button = home().binding.btnAddMoreTime
        assertEquals(View.GONE, button.visibility)
        assertFalse(button.isEnabled)
    }

    @Test
    fun addMoreTimeFailureAndTimeoutDialogs() {
        // An empty rewardToken makes the rewarded load fail, which brings up the failure dialog.
        api.getAsJsonObject("import").getAsJsonObject("settings").addProperty("rewardToken", "")
        startToMain()
        connect()
        val failed = text(R.string.failed_to_load_ad_desc)
        host.click(text(R.string.add_more_time))
        assertTrue(onScreen(failed))
        host.click(text(R.string.ok))
        // A 100 ms window is enough here, because the dialog must already be gone after the OK
        // click.
        assertFalse(onScreen(failed, 100))
        assertEquals(View.VISIBLE, home().binding.btnAddMoreTime.visibility)
        // A load that never answers: the 20 s timeout shows the failure dialog.
        home().startTimeout()
        // Moves the looper clock 20 s forward, so the posted timeout runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(onScreen(failed))
    }

    @Test
    fun addMoreTimeLateAdIsDroppedAndAnEarlyCloseEndsTheLoading() {
        val main = startToMain()
        connect()
        // The 20 s timeout tells the person the load failed before the ad network answers.
        home().binding.btnAddMoreTime.performClick()
        // Runs the pending timeout at once. The !! expects the click to have stored
        // timeoutRunnable.
        home().timeoutRunnable!!.run()
        assertTrue(onScreen(text(R.string.failed_to_load_ad_desc)))
        // For 2 s afterwards the earned-reward dialog must not appear, so a later answer from the
        // ad network is dropped.
        assertFalse(onScreen(text(R.string.earned_reward_desc), 2000))
        // An ad closed before its reward is earned.
        main.rewardedProgress!!.show(text(R.string.loading_ads))
        home().showLoadedAd(object : RewardedAd() {
            override fun show(activity: Activity, listener: OnUserEarnedRewardListener) = showAd(null)
        })
        host.pump(500)
        assertFalse(main.rewardedProgress!!.dialog!!.isShowing)
    }

    @Test
    fun splashAdOutcomeTable() {
        val splash = host.launch()
        // (ad 1, ad 2) -> keep the VPN; a failed ad 1 opens the main screen at once, a shown one when it closes
        for ((a1, a2, keep) in listOf(Triple(1, 1, true), Triple(1, -1, false), Triple(-1, 1, true), Triple(-1, -1, false))) {
            while (shadowOf(host.app).nextStartedActivity != null) continue
            val before = stops()
            splash.ad1Status = a1
            splash.ad2Status = a2
            splash.executeFinalAction()
            assertEquals("$a1/$a2", keep, splash.shouldKeepVpnAlive)
            assertEquals("$a1/$a2", a1 == -1, shadowOf(host.app).nextStartedActivity != null)
            // Closes the shown ad, which is where the next screen starts and any stop is sent for
            // a shown ad 1.
            if (a1 == 1) splash.handleAdClosed()
            // A stop broadcast is sent exactly when the VPN is not kept.
            assertEquals("$a1/$a2", !keep, stops() > before)
        }
        // With the second ad turned off it counts as loaded: a failed splash ad keeps the VPN.
        FileManager.set("isBcAd", false)
        FileManager.set("splashToken", "")
        splash.loadAdsParallel()
        // Runs the posted load work, so that ad1Status reflects the failed load of the empty
        // token.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, splash.ad1Status)
        assertTrue(splash.shouldKeepVpnAlive)
    }

    @Test
    fun shouldShowAdCountAndCooldown() {
        val splash = host.launch()
        val now = System.currentTimeMillis()
        // A null cooldown leaves showAdsCooldown as the earlier case stored it. The first cases
        // therefore use the default.
        fun case(count: Int, last: Long, cooldown: Int?, splashAd: Boolean = true): Boolean {
            FileManager.set("isSplashAd", splashAd); FileManager.set("timeForActivateAds", 2)
            FileManager.set("appOpenCount", count); FileManager.set("last_ad_time", last)
            if (cooldown != null) FileManager.set("showAdsCooldown", cooldown)
            return splash.shouldShowAd()
        }
        // With timeForActivateAds 2, an open count of 2 qualifies and an open count of 1 does not.
        assertTrue(case(2, 0, null))
        assertFalse(case(1, 0, null))
        assertFalse(case(5, 0, null, splashAd = false))
        // The last ad was 600 000 ms ago, which is 600 s. That is under the default 1800 s
        // cooldown.
        assertFalse(case(5, now - 600_000, null)) // default cooldown 1800 s
        assertTrue(case(5, now - 600_000, 600))
        // With a 600 s cooldown, 600 000 ms passes and 599 000 ms falls one second short, so the
        // bound is inclusive.
        assertFalse(case(5, now - 599_000, 600))
        // The "restart" extra blocks the ad even though no ad was ever shown.
        splash.intent.putExtra("restart", true)
        assertFalse(case(5, 0, 600))
    }

    @Test
    fun countryCheckDecidesConnect() {
        val splash = host.launch()
        // Returns null if neither callback fires within 5 s.
        fun case(active: Boolean, countries: String, ipApi: String = "${host.api}/ip"): Boolean? {
            FileManager.set("isShitCountryActive", active); FileManager.set("topCountries", countries); FileManager.set("ipApi", ipApi)
            var result: Boolean? = null
            splash.checkUserCountry(object : AdPreparationCallback {
                override fun onSuccess() { result = true }
                override fun onFailure(error: String?) { result = false }
            })
            host.pump(5000) { result != null }
            return result
        }
        // When inactive, the check fails. A list of only blanks and commas succeeds. Names are
        // trimmed and matched without regard to case: the /ip answer matches "nl" but neither US
        // nor GB. A lookup at a path that does not answer fails.
        assertEquals(false, case(false, "NL"))
        assertEquals(true, case(true, " ,"))
        assertEquals(true, case(true, "us, nl "))
        assertEquals(false, case(true, "US,GB"))
        assertEquals(false, case(true, "NL", "${host.api}/nothing"))
    }
}

/*
 * Checks the back-press exit window, the restart after a long stay in the background, and a launch
 * with a url extra. Rather than wait, the timing tests move the app's stored timestamps backwards,
 * since the values compared are wall-clock times.
 */
package com.valtavo.esgard

import android.content.Intent
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.SplashActivity
import com.valtavo.esgard.ui.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NavigationTest : AppTest() {
    @Test
    fun secondBackWithinTwoSecondsCloses() {
        val main = startToMain()
        // The first back only shows the back_pressed toast and records the press time.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(text(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        home.backPressedTime -= 2100 // the app reads the wall clock, which the looper's clock does not move
        // Moved 2.1 s into the past, the earlier press no longer counts, so this back acts as a
        // first press again and the activity stays.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        // A press right after the previous one falls inside the window and finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun returningAfterFiveMinutesRestartsThroughSplash() {
        val main = startToMain()
        val controller = host.activities.last()
        fun away(ms: Long) {
            controller.pause().stop()
            main.lastBackgroundTime -= ms // wall clock, as above
            controller.restart().resume()
            host.pump(200)
        }
        // Just under BACKGROUND_THRESHOLD the activity stays; just over it, the activity finishes
        // and the splash is launched again.
        away(MainActivity.BACKGROUND_THRESHOLD - 1000)
        assertFalse(main.isFinishing)
        away(MainActivity.BACKGROUND_THRESHOLD + 1000)
        assertTrue(main.isFinishing)
        assertTrue(host.top is SplashActivity)
    }

    @Test
    fun urlExtraOpensBrowserAndCloses() {
        val url = "${host.api}/news"
        // A url extra makes the splash open that address in one ACTION_VIEW intent and finish
        // without starting anything else.
        host.launch(Intent().putExtra("url", url))
        host.handOn()
        assertEquals(listOf(Intent.ACTION_VIEW to url), host.opened.map { it.action to it.dataString })
        assertTrue(host.activities.isEmpty()) // the splash finished and was destroyed
    }
}

/*
 * Drives the home screen's popup menu and checks what each item does: the share and about dialogs,
 * the chooser and mail intents, the store or web page for rating, and the theme and language
 * switches that recreate the main activity. The menu helper opens the popup, reads the theme
 * item's title, fires the chosen item and pumps the looper. The restarted helper waits for a
 * different MainActivity instance to be on top with its server cache filled. The language part of
 * the second test passes the dark instance to restarted, so it relies on the theme switch having
 * happened first.
 */
package com.valtavo.esgard

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

class MenuTest : AppTest() {
    /**
     * Takes the first HomeFragment of the activity on top; the cast throws if the top activity is
     * not a MainActivity.
     */
    private fun home() = (host.top as MainActivity).supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()

    private fun menu(id: Int): CharSequence {
        home().binding.imgMenu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The theme title is read before the click, so the returned text is the label the menu
        // offered, which reflects the state before any switch.
        val title = popup.menu.findItem(R.id.nav_theme).title!!
        // The item is handed straight to the popup's click listener, then 200 ms are pumped so the
        // resulting dialog or intent appears.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        host.pump(200)
        return title
    }

    private fun restarted(old: MainActivity): MainActivity {
        // A restart counts only once the top MainActivity is a new instance, by identity against
        // old, and has loaded servers again; the wait allows up to 30000 ms.
        assertTrue(host.pump(30_000) { (host.top as? MainActivity)?.let { it !== old && it.mainViewModel.serversCache.isNotEmpty() } == true })
        return host.top as MainActivity
    }

    /**
     * The last opened intent must be a chooser, and its wrapped EXTRA_INTENT is the real share or
     * mail intent; the double bang fails the test when it is missing.
     */
    private fun chosen() = host.opened.last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun menuDialogsAndIntents() {
        startToMain()
        menu(R.id.nav_share)
        assertTrue(onScreen(text(R.string.share_desc)))
        host.click(text(R.string.share_button))
        assertEquals(Intent.ACTION_CHOOSER, host.opened.last().action)
        // The shared text is the store page with the user's referral id 1001 as the referrer
        // parameter, the same link ReferralTest expects.
        assertEquals("https://play.google.com/store/apps/details?id=com.valtavo.esgard&referrer=1001", chosen().getStringExtra(Intent.EXTRA_TEXT))
        menu(R.id.nav_contact)
        assertEquals("mailto:support@esgard.example", chosen().dataString)
        menu(R.id.nav_rate)
        // Before any resolver check is turned on, rate opens the market scheme URI directly.
        assertEquals("market://details?id=com.valtavo.esgard", host.opened.last().dataString)
        menu(R.id.nav_about)
        assertTrue(onScreen(text(R.string.info_desc)))
        // no store app: the web page opens
        val web = "https://play.google.com/store/apps/details?id=com.valtavo.esgard"
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // With checkActivities on, starting an intent nothing resolves throws, so the market URI
        // fails and only the web URL, registered for a browser above, can open.
        shadowOf(host.app).checkActivities(true)
        menu(R.id.nav_rate)
        assertEquals(web, host.opened.last().dataString)
    }

    @Test
    fun themeAndLanguageRestartTheApp() {
        api.getAsJsonObject("import").getAsJsonObject("settings").addProperty("isSplashAd", false)
        val first = startToMain()
        // Starting in light mode, the theme item offers switch_to_dark; clicking it stores is_dark
        // and recreates the activity.
        assertEquals(text(R.string.switch_to_dark), menu(R.id.nav_theme))
        val dark = restarted(first)
        assertTrue(FileManager.getBoolean("is_dark"))
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // a new process applies the stored choice
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        // Resetting the mode to UNSPECIFIED first shows that the application's onCreate restores
        // MODE_NIGHT_YES from the stored is_dark flag.
        host.app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        menu(R.id.nav_language)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The Persian entry is found by its label rather than a fixed position, while English is
        // taken as index 0 further down.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == text(R.string.persian) }, 0)
        val fa = restarted(dark)
        assertEquals("fa", FileManager.getString("language"))
        assertEquals("fa", fa.resources.configuration.locales[0].language)
        // Under fa the theme label and the home status text come from the Persian resources, and
        // the theme item still reflects dark mode being on.
        assertEquals("پوسته روشن", menu(R.id.nav_theme))
        assertTrue(onScreen("متصل نیست"))
        // English (the first choice) brings English back
        menu(R.id.nav_language)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("en", restarted(fa).resources.configuration.locales[0].language)
        assertTrue(onScreen("Not connected"))
    }
}

/*
 * Checks the home screen's banner slider: which settings banners get shown, that a tap opens the
 * banner's url, that the slider advances by itself, and how it handles broken stored data.
 * tapPages waits for the current page's image and taps it. It then advances the main looper 3.5 s
 * so one auto-swipe runs, and returns the last path segment of the opened url. Tests supply
 * banners through the API settings, or write FileManager "banners" directly and call setupBanners
 * again.
 */
package com.valtavo.esgard

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.adapters.BannerAdapter
import com.valtavo.esgard.ui.adapters.BannerModel
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.ui.fragments.setupBanners
import com.valtavo.esgard.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class BannerTest : AppTest() {
    /**
     * Base64 image data, used both inside a data: URI and as a bare string.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    private fun home() = (host.top as MainActivity).supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    private fun slider() = home().binding.bannerSlider

    /** Taps the banner on show, then lets the auto-swipe turn the page, [pages] times; the urls opened. */
    private fun tapPages(pages: Int): List<String> = (1..pages).map {
        val page = slider().currentItem
        // Re-finds the holder on every call through the slider's inner RecyclerView, because the
        // page's view can change between checks.
        val item = { (slider().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)?.itemView }
        assertTrue(host.pump(5000) { item()?.findViewById<ImageView>(R.id.imgBanner)?.drawable != null })
        item()!!.performClick()
        host.pump(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        host.pump(500)
        assertEquals(page + 1, slider().currentItem)
        host.opened.last().dataString!!.substringAfterLast('/')
    }

    @Test
    fun bannerSliderShowsActiveBannersSwipesAndOpensUrl() {
        // Of the six banners (inactive, connected-only, empty url, missing image among them), four
        // taps must open only promo and promo2.
        api.getAsJsonObject("import").getAsJsonObject("settings").add("banners", JsonParser.parseString("""[
            {"active": true, "url": "{base}/promo", "image": "data:image/png;base64,$png"},
            {"active": true, "show_when_connected": false, "url": "{base}/promo2", "image": "{base}/banner.png"},
            {"active": false, "url": "{base}/off", "image": "$png"},
            {"active": true, "show_when_connected": true, "url": "{base}/connected", "image": "$png"},
            {"active": true, "url": "", "image": "$png"},
            {"active": true, "url": "{base}/noimage"}]""".replace("{base}", host.api)))
        startToMain()
        assertEquals(View.VISIBLE, slider().visibility)
        assertEquals(View.GONE, home().binding.mapMock.visibility)
        assertEquals(setOf("promo", "promo2"), tapPages(4).toSet())
    }

    @Test
    fun bannerFilteringByConnectionAndBrokenData() {
        startToMain()
        // With the default settings banners, passing true still yields only promo and promo2
        // across four pages.
        home().setupBanners(true)
        assertEquals(setOf("promo", "promo2"), tapPages(4).toSet())
        // Each of the two stored values must hide both the slider and the map placeholder rather
        // than fail.
        for (stored in listOf("W10=", "bm90IGpzb24=")) {
            FileManager.set("banners", stored)
            home().setupBanners(false)
            assertEquals(View.GONE, slider().visibility)
            assertEquals(View.GONE, home().binding.mapMock.visibility)
        }
        // A single banner stored as base64 JSON gives one item, and after 3.5 s the slider is
        // still on page 0.
        FileManager.set("banners", android.util.Base64.encodeToString("""[{"url": "${host.api}/one", "image": "$png"}]""".toByteArray(), 0))
        home().setupBanners(false)
        assertEquals(1, slider().adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        host.pump(200)
        assertEquals(0, slider().currentItem)
    }

    @Test
    fun reboundHolderKeepsItsBase64Banner() {
        val main = startToMain()
        // A url banner and a base64 banner are bound in turn to one holder. The url image that
        // arrives later must not replace the drawable of the second bind.
        val adapter = BannerAdapter(listOf(BannerModel("", "${host.api}/banner.png"), BannerModel("", png))) {}
        val holder = adapter.onCreateViewHolder(FrameLayout(main), 0)
        val size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        // Gives the item view a 100 × 100 size before binding.
        holder.itemView.run { measure(size, size); layout(0, 0, 100, 100) }
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        val shown = holder.imgBanner.drawable
        host.pump(3000)
        assertSame(shown, holder.imgBanner.drawable)
    }
}

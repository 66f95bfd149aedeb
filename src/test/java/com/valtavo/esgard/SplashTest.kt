/*
 * Walks the splash flow against ApiServer: the VPN permission dialog, the data request to the /sub
 * endpoints, the update and maintenance dialogs it may raise, the import request that stores
 * configs and settings, the retry dialog, and the URL fallback loop. The served JSON is edited
 * before launch: update sets the answer's type and version, and reply forces an HTTP code and body
 * for one request type. requests counts hits on one type's /sub path. splashAsking stops at the
 * permission dialog, so each test decides what happens next.
 */
package com.valtavo.esgard

import com.google.gson.JsonObject
import com.valtavo.esgard.apistub.ApiServer
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.SplashActivity
import com.valtavo.esgard.ui.createHttpClient
import com.valtavo.esgard.ui.handleInitialResponse
import com.valtavo.esgard.ui.tryRequestRecursively
import com.valtavo.esgard.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SplashTest : AppTest() {
    /**
     * The default version is one that makes hasUpdate show the update dialog.
     */
    private fun update(type: String, version: Int = 20260801) =
        api.getAsJsonObject("update").run { addProperty("type", type); addProperty("version", version) }

    private fun reply(type: String, code: Int, body: String = "") =
        api.getAsJsonObject("reply").add(type, JsonObject().apply { addProperty("code", code); addProperty("body", body) })

    private fun requests(type: String) = synchronized(ApiServer::class.java) { ApiServer.requests.count { it == "$type /sub" } }

    /** Something covers the splash for a moment (it pauses, not stops); the dialogs that then show [title]. */
    private fun dialogsAfterReturn(title: Int): Int {
        // Pausing and resuming without a stop must leave exactly one dialog with the given title,
        // so returning does not show it twice.
        host.activities.last().pause().resume()
        host.pump(500)
        return ShadowDialog.getShownDialogs().count { it.isShowing && text(title) in host.texts(it.window!!.decorView) }
    }

    private fun reachesMain() = host.pump(30_000) { host.top is MainActivity }

    /** Launches and waits for the VPN-permission dialog, leaving it unanswered. */
    private fun splashAsking(): SplashActivity {
        val splash = host.launch()
        assertTrue(onScreen(text(R.string.vpn_title)))
        return splash
    }

    @Test
    fun permissionThenRequestsStoreConfigsAndSettingsAndOpenMain() {
        splashAsking()
        host.click(text(R.string.vpn_allow))
        assertTrue(reachesMain())
        // After consent, data is requested before import, each once.
        assertEquals(listOf("data /sub", "import /sub"), ApiServer.requests.filter { it.endsWith("/sub") })
        assertTrue(FileManager.getString("customConfigs").isNotEmpty())
        // maxPing and ipApi land in FileManager from the served settings.
        assertEquals(3000, FileManager.getInt("maxPing"))
        assertEquals(api.getAsJsonObject("import").getAsJsonObject("settings")["ipApi"].asString, FileManager.getString("ipApi"))
    }

    @Test
    fun deniedPermissionAsksAgainAndExitCloses() {
        val splash = splashAsking()
        // With consent off, the allow tap fails and the dialog comes back; exit finishes the
        // splash before any data request.
        host.vpnConsent = false
        host.click(text(R.string.vpn_allow))
        assertTrue(onScreen(text(R.string.vpn_title)))
        host.click(text(R.string.exit))
        assertTrue(splash.isFinishing)
        assertEquals(0, requests("data"))
    }

    @Test
    fun updateDialogLaterRunsMainAndUpdateOpensAppUrl() {
        update("hasUpdate")
        splashAsking()
        host.click(text(R.string.vpn_allow))
        assertTrue(onScreen(text(R.string.update_title)))
        assertEquals(1, dialogsAfterReturn(R.string.update_title))
        // While the update dialog is up nothing is imported; update_later starts the import and
        // leads to the main screen.
        assertEquals(0, requests("import"))
        host.click(text(R.string.update_later))
        assertTrue(reachesMain())
        assertEquals(1, requests("import"))
        // A second launch shows the dialog again, and update_button opens appUrl and finishes the
        // splash.
        val splash = host.launch()
        assertTrue(onScreen(text(R.string.update_title)))
        host.click(text(R.string.update_button))
        assertEquals(api.getAsJsonObject("update")["appUrl"].asString, host.opened.last().dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun maintenanceDialogClosesTheApp() {
        update("maintenance")
        val splash = splashAsking()
        host.click(text(R.string.vpn_allow))
        assertTrue(onScreen(text(R.string.maintenance)))
        assertEquals(1, dialogsAfterReturn(R.string.maintenance))
        host.click(text(R.string.ok))
        assertTrue(splash.isFinishing)
        assertEquals(0, requests("import"))
    }

    @Test
    fun everyUrlFailingShowsRetryWhichRetries() {
        reply("data", 500)
        splashAsking()
        host.click(text(R.string.vpn_allow))
        assertTrue(onScreen(text(R.string.failed_to_get_data)))
        // With every data URL answering 500, three data requests are made before the retry dialog
        // shows.
        assertEquals(3, requests("data"))
        api.getAsJsonObject("reply").remove("data")
        // Data now succeeds, but a non-JSON import body also ends in failed_to_get_data after a
        // single import request.
        reply("import", 200, "not json")
        host.click(text(R.string.try_again))
        assertTrue(host.pump(10_000) { requests("import") == 1 } && onScreen(text(R.string.failed_to_get_data)))
        api.getAsJsonObject("reply").remove("import")
        host.click(text(R.string.try_again))
        assertTrue(reachesMain())
    }

    /** The update version compare and the bodies of the first request, handled on a splash still asking for the VPN. */
    @Test
    fun initialBodiesAndVersionCompare() {
        reply("import", 503)
        val splash = splashAsking()
        fun body(type: String, version: Int) =
            """{"type":"$type","version":$version,"appUrl":"u","optionalUpdate":true,"message":""}"""
        var imports = 0
        // Invalid JSON, versions 20260710 and 20260709, and a type other than hasUpdate all go on
        // to import, each costing three import requests because import answers 503; only 20260711
        // shows the dialog, and it makes no import request.
        for (b in listOf("not json", body("hasUpdate", 20260710), body("hasUpdate", 20260709), body("other", 20260801))) {
            splash.handleInitialResponse(b)
            assertTrue(b, host.pump(5000) { requests("import") == imports + 3 })
            imports += 3
            assertFalse(host.screenTexts().contains(text(R.string.update_title)))
        }
        splash.handleInitialResponse(body("hasUpdate", 20260711))
        assertTrue(onScreen(text(R.string.update_title)))
        assertEquals(imports, requests("import"))
    }

    @Test
    fun unreachableOrMalformedUrlMovesToTheNext() {
        val splash = splashAsking()
        val result = CompletableFuture<String?>()
        // The first URL refuses the connection, the second is not a URL, and the third is
        // ApiServer; the callback gets an empty string and the URL that answered is stored as
        // meme_url.
        splash.tryRequestRecursively(splash.createHttpClient(), listOf("http://127.0.0.1:1", "no url", host.api), 0, true) { result.complete(it) }
        assertEquals("", result.get(10, TimeUnit.SECONDS))
        assertEquals(host.api, FileManager.getString("meme_url"))
    }
}

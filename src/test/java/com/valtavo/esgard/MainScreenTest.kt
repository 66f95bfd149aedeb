/*
 * Checks the main screen's first start: the API's server links are imported into MMKV, global
 * settings reach the core config, and the startup prompts fire their intents. It also checks that
 * the config zip is restored only when the stored "config" changes. Separate tests cover the batch
 * import parser and the loading dialog during a large import. remarks lists the stored server
 * names in order. coreConfig builds the core JSON for the first stored server with a given remark
 * and parses it.
 */
package com.valtavo.esgard

import android.Manifest
import android.provider.Settings
import android.util.Base64
import com.valtavo.esgard.ui.appConfigSelector
import com.valtavo.esgard.ui.loadServers
import com.valtavo.esgard.util.AngConfigManager
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.V2rayConfigUtil
import com.valtavo.esgard.utils.FileManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    private fun remarks() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks }
    /**
     * Throws if no stored server has the remark.
     */
    private fun coreConfig(name: String) = JSONObject(V2rayConfigUtil.getV2rayConfig(host.app,
        MmkvManager.decodeServerList().first { MmkvManager.decodeServerConfig(it)!!.remarks == name }).content)

    @Test
    fun mainScreenImportsServersAppliesSettingsAndPrompts() {
        val import = api.getAsJsonObject("import")
        import.getAsJsonArray("config").add("this line is no link")
        import.getAsJsonObject("settings").getAsJsonObject("globalSettings").apply {
            addProperty("pref_remote_dns", "9.9.9.9"); addProperty("pref_mux_enabled", true); addProperty("pref_mux_concurency", 5)
        }
        FileManager.set("open_count", 4)
        val main = startToMain()
        // settingsInit runs 100 ms after the main screen's onCreate
        assertTrue(host.pump(5000) { remarks().size == 5 && V2rayConfigUtil.settingsStorage!!.decodeString("pref_remote_dns") != null })
        assertEquals(setOf("Frankfurt_de", "P-Amsterdam_nl", "T-Helsinki_fi", "V-NewYork_us", "Paris_fr"), remarks().toSet())
        assertEquals("9.9.9.9", V2rayConfigUtil.settingsStorage!!.decodeString("pref_remote_dns"))
        val core = coreConfig("Frankfurt_de")
        // The DNS server and the mux concurrency come from the globalSettings set above.
        assertEquals("9.9.9.9", core.getJSONObject("dns").getJSONArray("servers").getString(0))
        assertEquals(5, core.getJSONArray("outbounds").getJSONObject(0).getJSONObject("mux").getInt("concurrency"))
        // config1.zip (restored as "config" changed from the default) sets the core's log level
        assertEquals("error", core.getJSONObject("log").getString("loglevel"))
        // A fresh install counts this as the first open and the first launch.
        assertEquals(1, FileManager.getInt("appOpenCount"))
        assertEquals(1, FileManager.getInt("launch_count"))
        val seen = host.screenTexts()
        for (t in listOf(R.string.permission_message, R.string.battery_permission_message, R.string.feedback_desc))
            assertTrue(seen.toString(), text(t) in seen)
        assertTrue("Welcome to Esgard." in seen)
        host.click(text(R.string.join_channel))
        assertEquals("${host.api}/news", host.opened.last().dataString)
        host.click(text(R.string.yes))
        assertTrue(FileManager.getBoolean("review_done"))
        assertEquals("market://details?id=com.valtavo.esgard", host.opened.last().dataString)
        host.click(text(R.string.permission_allow))
        // The first allow on the battery prompt opens the app's details settings and raises the
        // prompt count to 1.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.opened.last().action)
        assertEquals(1, main.getSharedPreferences("app_preferences", 0).getInt("battery_prompt_count", 0))
        host.click(text(R.string.permission_allow))
        // The second allow asks for the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission?.requestedPermissions?.toList())
        // the same "config" again restores nothing; a changed one restores the zip
        V2rayConfigUtil.settingsStorage!!.encode("pref_core_loglevel", "debug")
        // The same "config" again leaves "debug" in place. After activeConfiguration changes, the
        // zip is restored and the log level returns to "error".
        main.appConfigSelector()
        assertEquals("debug", V2rayConfigUtil.settingsStorage!!.decodeString("pref_core_loglevel"))
        FileManager.set("activeConfiguration", "default")
        main.appConfigSelector()
        assertEquals("error", V2rayConfigUtil.settingsStorage!!.decodeString("pref_core_loglevel"))
    }

    @Test
    fun importSkipsNonLinksAndTakesBase64AsAWhole() {
        val vless = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@10.0.0.1:443?security=tls&sni=a.example&type=ws&path=%2Fp#One"
        // Junk, one valid vless, an ss line, a blank, a broken vless and a second valid vless:
        // only the two valid links are imported.
        val text = "junk\n$vless\nss://abc#x\n\nvless://broken@:0#Bad\n${vless.replace("One", "Two")}"
        assertEquals(2, AngConfigManager.importBatchConfig(text, "s", true))
        assertEquals(listOf("One", "Two"), remarks())
        val b64 = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)
        // The same text as base64 is taken whole and still imports 2. The stored list is again
        // exactly One and Two.
        assertEquals(2, AngConfigManager.importBatchConfig(b64, "s", false))
        assertEquals(listOf("One", "Two"), remarks())
        assertEquals(0, AngConfigManager.importBatchConfig("no links here", "s", true))
        val out = coreConfig("One").getJSONArray("outbounds").getJSONObject(0)
        // The address and the %2Fp path from the link reach the core outbound, the path decoded to
        // "/p".
        assertEquals("10.0.0.1", out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertEquals("/p", out.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
    }

    @Test
    fun loadingDialogStaysUntilTheBatchImportEnds() {
        val main = startToMain()
        // 300 links make the batch import long enough to watch the dialog.
        FileManager.set("configs", (1..300).joinToString("\n") { "vless://b831381d-6324-4d53-ad4f-8cda48b30811@10.0.0.1:443?security=tls#S$it" })
        FileManager.set("customConfigs", "")
        FileManager.set("isShowLoadingServers", true)
        main.loadServers()
        // The dialog shows at once and must close within 30 s, with all 300 servers cached.
        assertTrue(main.testingProgressDialog!!.dialog!!.isShowing)
        assertTrue(host.pump(30_000) { !main.testingProgressDialog!!.dialog!!.isShowing })
        assertEquals(300, main.mainViewModel.serversCache.size)
    }
}

/*
 * Extension functions on MainActivity that load servers, settings and bundled configurations from
 * FileManager storage and assets, then start, stop or restart the V2Ray service. loadServers
 * clears the server list, imports the batch configs and the Base64-encoded custom configs, then
 * reloads the list. settingsInit copies stored global settings into
 * V2rayConfigUtil.settingsStorage. checkConfigApi reports a server to a list of URLs, one at a
 * time, until one succeeds. Every function catches and logs its own exceptions.
 */
package com.valtavo.esgard.ui

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.R
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.util.AngConfigManager
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.util.V2rayConfigUtil
import com.valtavo.esgard.util.ZipUtil
import com.valtavo.esgard.utils.FileManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

fun MainActivity.appConfigSelector() {
    // With both keys unset, both values are "default", so nothing is restored. activeConfiguration
    // is written before restoreConfiguration runs, and its Boolean result is not checked here.
    try { val cfg = FileManager.getString("config", "default"); val act = FileManager.getString("activeConfiguration", "default"); if (cfg != act) { FileManager.set("activeConfiguration", cfg); restoreConfiguration(cfg) } } catch (e: Exception) { Log.e("MainActivity", "Error in appConfigSelector", e) }
}

fun MainActivity.loadServers() {
    // Missing keys give "" and false, so with no stored data nothing is imported and no dialog is
    // shown.
    val configs = FileManager.getString("configs", ""); val customConfigs = FileManager.getString("customConfigs", ""); val show = FileManager.getBoolean("isShowLoadingServers", false)
    if (show) testingProgressDialog?.show(getString(R.string.loading_servers))
    lifecycleScope.launch(Dispatchers.Main) {
        // removeAllServer and reloadServerList run on Main, and the imports run on IO between
        // them. customConfigs must decode to a JSON array, and each element is imported on Main as
        // its JSON text; any other JSON is skipped. The finally block dismisses the dialog even
        // when decoding or parsing throws.
        try { this@loadServers.mainViewModel.removeAllServer(); withContext(Dispatchers.IO) { if (configs.isNotEmpty()) this@loadServers.importBatchConfig(configs); if (customConfigs.isNotBlank()) { val d = String(Base64.decode(customConfigs, Base64.DEFAULT)); val a = JsonParser.parseString(d); if (a.isJsonArray) { for (el in a.asJsonArray) withContext(Dispatchers.Main) { this@loadServers.importCustomizeConfig(el.toString()) } } } }; this@loadServers.mainViewModel.reloadServerList() } catch (e: Exception) { Log.e("MainActivity", "Error loading servers", e) } finally { if (show) testingProgressDialog?.dismiss() }
    }
}

fun MainActivity.settingsInit() {
    // Copies the Base64-encoded JSON settings into the settings storage, JSON key -> storage key
    try { if (!FileManager.getBoolean("isSecondAdLoaded", false)) Utils.stopVService(this); val d = String(Base64.decode(FileManager.getString("globalSettings"), Base64.DEFAULT)); if (d.isBlank()) return; val j = JSONObject(d.trim()); FileManager.set("delayTestUrl", j.optString("pref_delay_test_url")); val s = V2rayConfigUtil.settingsStorage ?: return
        // Missing JSON keys are stored as an empty string.
        for ((k, v) in listOf("pref_mode" to "pref_mode", "pref_vpn_dns" to "pref_vpn_dns", "pref_remote_dns" to "pref_remote_dns", "pref_domestic_dns" to "pref_domestic_dns", "pref_delay_test_url" to "pref_delay_test_url", "pref_http_port" to "pref_http_port", "pref_socks_port" to "pref_socks_port", "pref_local_dns_port" to "pref_local_dns_port", "pref_routing_domain_strategy" to "pref_routing_domain_strategy", "pref_routing_mode" to "pref_routing_mode", "pref_fragment_packets" to "pref_fragment_packets", "pref_fragment_length" to "pref_fragment_length", "pref_fragment_interval" to "pref_fragment_interval", "pref_mux_xudp_quic" to "pref_mux_xudp_quic")) s.encode(k, j.optString(v, ""))
        // Missing keys are stored as false. pref_proxy_sharing_enabled is read from the JSON key
        // pref_proxy_sharing.
        for ((k, v) in listOf("pref_local_dns_enabled" to "pref_local_dns_enabled", "pref_fake_dns_enabled" to "pref_fake_dns_enabled", "pref_allow_insecure" to "pref_allow_insecure", "pref_prefer_ipv6" to "pref_prefer_ipv6", "pref_speed_enabled" to "pref_speed_enabled", "pref_sniffing_enabled" to "pref_sniffing_enabled", "pref_fragment_enabled" to "pref_fragment_enabled", "pref_mux_enabled" to "pref_mux_enabled", "pref_route_only_enabled" to "pref_route_only_enabled", "pref_proxy_sharing_enabled" to "pref_proxy_sharing")) s.encode(k, j.optBoolean(v, false))
        // Both values are read from JSON keys spelled with "concurency", and a missing key is
        // stored as 0.
        for ((k, v) in listOf("pref_mux_concurrency" to "pref_mux_concurency", "pref_mux_xudp_concurrency" to "pref_mux_xudp_concurency")) s.encode(k, j.optInt(v, 0))
        // Without a routing object, the three routing entries are left as they were.
        j.optJSONObject("routing")?.let { r -> s.encode("pref_v2ray_routing_blocked", r.optString("block", "")); s.encode("pref_v2ray_routing_direct", r.optString("direct", "")); s.encode("pref_v2ray_routing_agent", r.optString("agent", "")) }
    } catch (e: Exception) { Log.e("MainActivity", "Settings initialization failed", e) }
}

fun MainActivity.startV2Ray() {
    // A missing SELECTED_SERVER decodes to null, which becomes "", and the service is then not
    // started.
    try { val g = mainStorage.decodeString("SELECTED_SERVER") ?: ""; if (g.isEmpty()) return; V2RayServiceManager.startV2Ray(this, "main") } catch (e: Exception) { Log.e("MainActivity", "Error starting V2Ray", e) }
}

fun MainActivity.restartV2Ray() {
    // The stop happens only when isRunning is true. The start is posted 500 ms later on the main
    // looper either way, and it still needs a selected server to proceed.
    try { if (this.mainViewModel.isRunning.value == true) { Utils.stopVService(this); Log.e("Stop", "main restart") }; Handler(Looper.getMainLooper()).postDelayed({ this@restartV2Ray.startV2Ray() }, 500) } catch (e: Exception) { Log.e("MainActivity", "Error restarting V2Ray", e) }
}

fun MainActivity.checkConfigApi(urls: List<String>, context: Context, server: String) {
    // Connect, read and total call time are each capped at 4 seconds, and the same client is
    // reused for every URL in the chain.
    checkConfigApiTryRequest(urls, context, this, server, OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).callTimeout(4, TimeUnit.SECONDS).build(), 0)
}

// Sends the report to each URL in turn, moving to the next one on failure or an unsuccessful response
private fun checkConfigApiTryRequest(urls: List<String>, context: Context, activity: MainActivity, server: String, client: OkHttpClient, index: Int) {
    // Reaching the end of the list ends the chain. A successful response also ends it, because no
    // further call is made.
    if (index >= urls.size) return
    // Finger-Print carries the first 10 hex characters of the signature digest, which is 5 bytes.
    // An invalid URL throws here and moves on to the next index.
    try { val uuid = FileManager.getString("uuid", ""); val request = Request.Builder().url(urls[index]).addHeader("Connection", "close").addHeader("User-agent", "qqvpn/5.1").addHeader("Package-Name", context.packageName).addHeader("Device-ID", uuid).addHeader("Finger-Print", activity.getAppSignature(context).take(10)).addHeader("Signal-Id", "null").addHeader("Android-Api", Build.VERSION.SDK_INT.toString()).addHeader("Mobile", Build.MODEL).addHeader("Type", "invalid_configs").addHeader("App-Version", "5.1").addHeader("App-Version-Code", "20260710").addHeader("Server", server).addHeader("serial", FileManager.getString("e", "")).build()
        // Failures and non-2xx responses retry with the next URL on OkHttp's callback thread.
        // response.use closes the body in both cases.
        client.newCall(request).enqueue(object : Callback { override fun onResponse(call: Call, response: Response) { response.use { if (!it.isSuccessful) checkConfigApiTryRequest(urls, context, activity, server, client, index + 1) } }; override fun onFailure(call: Call, e: IOException) { checkConfigApiTryRequest(urls, context, activity, server, client, index + 1) } })
    } catch (e: Exception) { Log.e("MainActivity", "Error in checkConfigApi request", e); checkConfigApiTryRequest(urls, context, activity, server, client, index + 1) }
}

/**
 * Only the first signature is used: the loop returns on its first pass. The result is an uppercase
 * hex SHA digest, and "null" is returned when there are no signatures or an error occurs.
 */
fun MainActivity.getAppSignature(context: Context): String { try { val pi = context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNATURES); for (sig in (pi.signatures ?: return "null")) return this.bytesToHex(MessageDigest.getInstance("SHA").digest(sig.toByteArray())) } catch (e: Exception) { Log.e("MainActivity", "Error getting app signature", e) }; return "null" }
/**
 * Each byte becomes two uppercase hex digits, so a byte of 10 gives "0A". Formatter maps negative
 * bytes into 0–255, so -1 gives "FF".
 */
fun MainActivity.bytesToHex(bytes: ByteArray): String { val sb = StringBuilder(); for (b in bytes) sb.append(String.format("%02X", b)); return sb.toString() }

fun MainActivity.restoreConfiguration(config: String): Boolean {
    // The asset is copied into the cache first, then extracted into a folder named by the current
    // milliseconds, so each call gets a new folder. The result is true only if more than zero
    // entries are restored. A missing asset throws and yields false.
    return try { val tempFile = File(applicationContext.cacheDir, "$config.zip"); assets.open("$config.zip").use { i -> FileOutputStream(tempFile).use { o -> i.copyTo(o) } }; val extract = cacheDir.absolutePath + "/" + System.currentTimeMillis(); if (!ZipUtil.unzipToFolder(tempFile, extract)) return false; MMKV.restoreAllFromDirectory(extract) > 0 } catch (e: Exception) { Log.e("MainActivity", "Error restoring configuration", e); false }
}

suspend fun MainActivity.importBatchConfig(server: String?) {
    // This returns once the import has finished, so callers see the imported servers.
    withContext(Dispatchers.IO) { try { AngConfigManager.importBatchConfig(server, this@importBatchConfig.mainViewModel.subscriptionId, true); delay(5) } catch (e: Exception) { Log.e("MainActivity", "Error importing batch config", e) } }
}

/**
 * A null or empty server is ignored without touching the view model.
 */
fun MainActivity.importCustomizeConfig(server: String?) { try { server?.let { if (!TextUtils.isEmpty(it)) this.mainViewModel.appendCustomConfigServer(it) } } catch (e: Exception) { Log.e("MainActivity", "Error importing customize config", e) } }

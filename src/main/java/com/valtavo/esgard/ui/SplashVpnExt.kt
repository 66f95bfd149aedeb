/*
 * Prepares the splash screen for ads by importing stored server configs, checking the user's
 * country, optionally starting V2Ray on a chosen server, and finally loading ads. Control moves
 * through chained AdPreparationCallback objects, from prepareForAd through setupAdServer and
 * loadServers, then processAdServer, checkUserCountry, connectToBestServer, waitForPingResults,
 * findMinValueAndIndex and connectRandom, to waitForVpnConnection. Exceptions, timeouts and failed
 * imports end in proceedAfterAd. The steps share mainViewModel.serversCache, pingListArray and
 * V2RayServiceManager.minPingNumber, and pingListArray indexes are only meaningful because they
 * follow serversCache order.
 */
package com.valtavo.esgard.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import com.valtavo.esgard.R
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.util.AngConfigManager
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.utils.FileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONObject

/**
 * Any exception, including one thrown by shouldShowAd, falls back to proceedAfterAd so the splash
 * moves on instead of stopping here.
 */
fun SplashActivity.prepareForAd() {
    try {
        if (shouldShowAd()) {
            startAdServer(this)
        } else {
            proceedAfterAd()
        }
    } catch (e: Exception) {
        Log.e("splash", "Error preparing for ad", e)
        proceedAfterAd()
    }
}

/**
 * The coroutine starts on the IO dispatcher, but setupAdServer immediately posts its work to the
 * UI thread, so the catch below only sees errors thrown before that post.
 */
fun SplashActivity.startAdServer(context: Context) {
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            setupAdServer(context, object : AdPreparationCallback {
                override fun onSuccess() {
                    processAdServer()
                }

                override fun onFailure(error: String?) {
                    Log.e("splash", "Ad server setup failed: $error")
                    this@startAdServer.proceedAfterAd()
                }
            })
        } catch (e: Exception) {
            Log.e("splash", "Error in startAdServer", e)
            this@startAdServer.proceedAfterAd()
        }
    }
}

/**
 * Runs on the UI thread. The server list is reloaded only after the imports finish, so the ping
 * step sees the imported servers in serversCache.
 */
fun SplashActivity.setupAdServer(context: Context, callback: AdPreparationCallback) {
    runOnUiThread {
        try {
            FileManager.set("isShown", false)
            updateUIForAdStart()

            updateProgress(10)
            mainViewModel.removeAllServer()
            updateProgress(20)

            loadServers(object : AdPreparationCallback {
                override fun onSuccess() {
                    // Two chained 300 ms delays separate the reload from reporting success at 40%
                    // progress.
                    Handler(Looper.getMainLooper()).postDelayed({
                        mainViewModel.reloadServerList()
                        Handler(Looper.getMainLooper()).postDelayed({
                            updateProgress(40)
                            callback.onSuccess()
                        }, 300L)
                    }, 300L)
                }

                override fun onFailure(error: String?) {
                    updateProgress(95)
                    callback.onFailure(error)
                }
            })
        } catch (e: Exception) {
            Log.e("splash", "Error in setupAdServer", e)
            callback.onFailure(e.message)
        }
    }
}

/**
 * Runs on the UI thread when called from setupAdServer. Both config strings default to empty, and
 * each one found is imported independently.
 */
fun SplashActivity.loadServers(callback: AdPreparationCallback) {
    val adsNormalConfig = FileManager.getString("adsNormalConfig", "")
    val adsCustomConfig = FileManager.getString("adsCustomConfig", "")

    runOnUiThread {
        binding.failedFetch.text = getString(R.string.testing_servers)
    }

    // The normal config is checked with isEmpty but the custom config with isBlank, so a
    // whitespace-only custom config counts as absent while a whitespace-only normal config is
    // still imported.
    if (adsNormalConfig.isEmpty() && adsCustomConfig.isBlank()) {
        callback.onFailure("No server configs available")
        return
    }

    // The count is 2 because each of the two branches below calls markCompleted exactly once,
    // including when its config is absent, in which case it reports true.
    val tracker = ServerLoadCompletionTracker(2) { result ->
        if (result) callback.onSuccess()
        else callback.onFailure("Failed to load servers")
    }

    if (adsNormalConfig.isNotEmpty()) {
        importBatchConfig(adsNormalConfig, object : AdPreparationCallback {
            override fun onSuccess() = tracker.markCompleted(true)
            override fun onFailure(error: String?) = tracker.markCompleted(false)
        })
    } else {
        tracker.markCompleted(true)
    }

    if (adsCustomConfig.isNotBlank()) {
        importCustomConfigs(adsCustomConfig, object : AdPreparationCallback {
            override fun onSuccess() = tracker.markCompleted(true)
            override fun onFailure(error: String?) = tracker.markCompleted(false)
        })
    } else {
        tracker.markCompleted(true)
    }
}

/**
 * The import runs on the IO dispatcher and the result is posted back to the UI thread, so tracker
 * updates from here also happen on the main thread.
 */
fun SplashActivity.importBatchConfig(server: String?, callback: AdPreparationCallback) {
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Returns the number of imported configs, and a result of zero is reported as a
            // failure.
            val count = AngConfigManager.importBatchConfig(server, mainViewModel.subscriptionId, true)
            runOnUiThread {
                if (count > 0) callback.onSuccess()
                else callback.onFailure("No configs imported")
            }
        } catch (e: Exception) {
            Log.e("splash", "Error importing batch config", e)
            runOnUiThread { callback.onFailure(e.message) }
        }
    }
}

/**
 * The string is Base64-decoded and parsed as a JSON array. A decode or parse error, or input that
 * is not an array, goes to the catch and is reported as a single failure.
 */
fun SplashActivity.importCustomConfigs(customConfigs: String, callback: AdPreparationCallback) {
    try {
        val jsonArray = JsonParser.parseString(
            String(Base64.decode(customConfigs, Base64.DEFAULT))
        ).asJsonArray

        // An empty array counts as success and returns before a tracker is built with a count of
        // zero.
        if (jsonArray.size() == 0) {
            callback.onSuccess()
            return
        }

        // Each element calls markCompleted once, synchronously, because importSingleCustomConfig
        // never defers its callback.
        val tracker = ServerLoadCompletionTracker(jsonArray.size()) { result ->
            if (result) callback.onSuccess()
            else callback.onFailure("Failed to import some custom configs")
        }

        jsonArray.forEach { config ->
            importSingleCustomConfig(config.toString(), object : AdPreparationCallback {
                override fun onSuccess() = tracker.markCompleted(true)
                override fun onFailure(error: String?) = tracker.markCompleted(false)
            })
        }
    } catch (e: Exception) {
        Log.e("splash", "Error parsing custom configs", e)
        callback.onFailure(e.message)
    }
}

/**
 * A null or empty entry is treated as success rather than failure, so it still counts as done in
 * the caller's tracker.
 */
fun SplashActivity.importSingleCustomConfig(server: String?, callback: AdPreparationCallback) {
    try {
        if (server == null || TextUtils.isEmpty(server)) {
            callback.onSuccess()
            return
        }
        if (mainViewModel.appendCustomConfigServer(server)) {
            callback.onSuccess()
        } else {
            callback.onFailure("Failed to append custom config")
        }
    } catch (e: Exception) {
        Log.e("splash", "Error importing single custom config", e)
        callback.onFailure(e.message)
    }
}

/**
 * Country check success means no VPN is needed and ads proceed directly. Failure, whether the
 * country is not listed, the feature is off or the lookup fails, leads to connecting to a server.
 */
fun SplashActivity.processAdServer() {
    try {
        updateProgress(50)
        checkUserCountry(object : AdPreparationCallback {
            override fun onSuccess() {
                updateProgress(55)
                this@processAdServer.proceedAfterAd()
            }

            override fun onFailure(error: String?) {
                updateProgress(55)
                connectToBestServer()
            }
        })
    } catch (e: Exception) {
        Log.e("splash", "Error in processAdServer", e)
        proceedAfterAd()
    }
}

/**
 * Calls onFailure with no argument in several places, so the callback's error parameter must have
 * a default.
 */
fun SplashActivity.checkUserCountry(callback: AdPreparationCallback) {
    try {
        // When this flag is false, the check is skipped and onFailure sends the flow to the server
        // connection path.
        if (!FileManager.getBoolean("isShitCountryActive", false)) {
            callback.onFailure()
            return
        }

        // Entries are trimmed, uppercased and empties dropped. For example, "us, de ," becomes
        // ["US", "DE"].
        val countries = FileManager.getString("topCountries").split(",")
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() }

        // An empty country list counts as a match, so the app proceeds without connecting.
        if (countries.isEmpty()) {
            callback.onSuccess()
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val httpClient = createHttpClient()
                val request = Request.Builder()
                    .url(FileManager.getString("ipApi", "https://google.com"))
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Accept", "application/json")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()
                    // Reads country_code from the JSON body and uppercases it before the
                    // membership test. A non-2xx response, an empty body, a missing field or any
                    // network error all lead to onFailure on the UI thread.
                    if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                        val userCountry = JSONObject(responseBody).getString("country_code")
                            .uppercase()
                        runOnUiThread {
                            if (countries.contains(userCountry)) callback.onSuccess()
                            else callback.onFailure()
                        }
                    } else {
                        runOnUiThread { callback.onFailure() }
                    }
                }
            } catch (e: Exception) {
                Log.e("splash", "Error checking country", e)
                runOnUiThread { callback.onFailure() }
            }
        }
    } catch (e: Exception) {
        Log.e("splash", "Error in checkUserCountry", e)
        callback.onFailure()
    }
}

/**
 * Starts ping tests for all servers and then polls until every server has a result before choosing
 * one.
 */
fun SplashActivity.connectToBestServer() {
    try {
        mainViewModel.testAllRealPing()
        waitForPingResults(object : AdPreparationCallback {
            override fun onSuccess() {
                findMinValueAndIndex()
            }

            override fun onFailure(error: String?) {
                this@connectToBestServer.proceedAfterAd()
            }
        })
    } catch (e: Exception) {
        Log.e("splash", "Error in connectToBestServer", e)
        proceedAfterAd()
    }
}

/**
 * The timeout is a number of polls, not seconds. With the default of 15, checks run at 0, D, …,
 * 14D, where D is HANDLER_DELAY_MS, and the 15th unsuccessful check fails.
 */
fun SplashActivity.waitForPingResults(callback: AdPreparationCallback) {
    val timeout = FileManager.getInt("connectSplashTimeout", 15)
    var attempts = 0

    val checkRunnable = object : Runnable {
        override fun run() {
            if (isActivityDestroyed || SplashActivity.isNeedToStop) {
                callback.onFailure("Interrupted")
                return
            }

            if (isAllConfigHasPing()) {
                callback.onSuccess()
                return
            }

            // attempts is incremented before the comparison, so a timeout of 1 or less fails on
            // the first unsuccessful check.
            if (++attempts >= timeout) {
                callback.onFailure("Timeout waiting for ping results")
                return
            }

            handler?.postDelayed(this, SplashActivity.HANDLER_DELAY_MS)
        }
    }

    handler?.post(checkRunnable)
}

/**
 * Relies on pingListArray having been filled by the last successful isAllConfigHasPing call, with
 * one entry per server in serversCache order.
 */
fun SplashActivity.findMinValueAndIndex() {
    try {
        val serverType = FileManager.getString(
            "splash_server_type",
            FileManager.getString("server_type")
        )
        // Only proceed with selection when at least one server answered the ping test
        for (item in pingListArray) {
            // Selection runs once, at the first entry that is not -1, and then returns. If every
            // entry is -1, the flow proceeds without connecting.
            if (item != -1) {
                val maxPing = FileManager.getInt("maxPing")
                val connectType = FileManager.getString("connectType", "random")
                // Keeps only pings from 1 to maxPing as (serverIndex, ping) pairs. With pings
                // [120, -1, 0, 450] and a maxPing of 300, only (0, 120) remains. A maxPing of 0
                // leaves nothing.
                val validPings = pingListArray
                    .mapIndexed { index, value -> index to value }
                    .filter { (_, value) -> value in 1..maxPing }

                if (validPings.isNotEmpty()) {
                    val categorizedPings = categorizePings(validPings)
                    val prioritizedPings = getPrioritizedPings(categorizedPings, serverType)
                    // Only the list part of the pair is used, and the category name is ignored.
                    val selectedPing = selectPing(prioritizedPings.first, connectType)
                    V2RayServiceManager.minPingNumber = selectedPing
                    connectRandom()
                } else {
                    proceedAfterAd()
                }
                return
            }
        }
        proceedAfterAd()
    } catch (e: Exception) {
        Log.e("splash", "Error in findMinValueAndIndex", e)
        proceedAfterAd()
    }
}

/**
 * minPingNumber holds (serverIndex, ping). The guid at that index is saved under SELECTED_SERVER
 * before V2Ray starts.
 */
fun SplashActivity.connectRandom() {
    val server = V2RayServiceManager.minPingNumber
    server?.let {
        val (bestServerIndex, _) = it
        mainStorage.encode(
            "SELECTED_SERVER",
            mainViewModel.serversCache[bestServerIndex].guid
        )
        V2RayServiceManager.startV2Ray(this, "splash")
        waitForVpnConnection(object : AdPreparationCallback {
            override fun onSuccess() = this@connectRandom.loadAdsParallel()
            override fun onFailure(error: String?) = this@connectRandom.proceedAfterAd()
        })
    } ?: proceedAfterAd()
}

fun SplashActivity.stopVPN(context: Context) {
    Utils.stopVService(context)
}

/**
 * Waits a fixed 2500 ms and then reports success unless the activity was destroyed or a stop was
 * requested. The connection state itself is not checked.
 */
fun SplashActivity.waitForVpnConnection(callback: AdPreparationCallback) {
    handler?.postDelayed({
        if (isActivityDestroyed || SplashActivity.isNeedToStop) {
            callback.onFailure("Interrupted")
            return@postDelayed
        }
        callback.onSuccess()
    }, 2500L)
}

/**
 * Rebuilds pingListArray on every poll. It stops at the first server without a test result, so a
 * false result can leave the list partial.
 */
fun SplashActivity.isAllConfigHasPing(): Boolean {
    pingListArray.clear()
    for (i in 0 until mainViewModel.serversCache.size) {
        val config = mainViewModel.serversCache[i]
        val serverAffiliationInfo =
            MmkvManager.decodeServerAffiliationInfo(config.guid)
        val pingTest = serverAffiliationInfo?.testDelayString
        // Since the list was just cleared, inserting at index i appends, which keeps list
        // positions aligned with serversCache. A missing delay is stored as 0, and 0 is excluded
        // later by the 1..maxPing filter.
        pingListArray.add(i, serverAffiliationInfo?.testDelayMillis?.toInt() ?: 0)
        // A delay string of "null" or an empty one means the server's test has not finished.
        if (pingTest.isNullOrEmpty() || pingTest == "null") {
            return false
        }
    }
    return true
}

/**
 * Matching is a case-insensitive substring test on remarks, so a remark like "de-p-01" falls in
 * plus, and one containing both "P-" and "V-" lands in both plus and vip. Normal holds remarks
 * with none of the four markers.
 */
fun SplashActivity.categorizePings(validPings: List<Pair<Int, Int>>): Map<String, List<Pair<Int, Int>>> {
    val servers = mainViewModel.serversCache
    return mapOf(
        "normal" to validPings.filter { (index, _) ->
            val remarks = servers[index].config.remarks ?: ""
            !remarks.contains("P-", ignoreCase = true) &&
                !remarks.contains("V-", ignoreCase = true) &&
                !remarks.contains("@-", ignoreCase = true) &&
                !remarks.contains("T-", ignoreCase = true)
        },
        "plus" to validPings.filter { (index, _) ->
            val remarks = servers[index].config.remarks ?: ""
            remarks.contains("P-", ignoreCase = true)
        },
        "vip" to validPings.filter { (index, _) ->
            val remarks = servers[index].config.remarks ?: ""
            remarks.contains("V-", ignoreCase = true)
        },
        "public" to validPings.filter { (index, _) ->
            val remarks = servers[index].config.remarks ?: ""
            remarks.contains("@-", ignoreCase = true)
        },
        "tunnel" to validPings.filter { (index, _) ->
            val remarks = servers[index].config.remarks ?: ""
            remarks.contains("T-", ignoreCase = true)
        }
    )
}

/**
 * Walks the preferred order for the active type and returns the first non-empty category together
 * with its name.
 */
fun SplashActivity.getPrioritizedPings(
    categorizedPings: Map<String, List<Pair<Int, Int>>>,
    activeServerType: String
): Pair<List<Pair<Int, Int>>, String> {
    val priorityMap = mapOf(
        "plus" to listOf("plus", "normal", "vip", "public", "tunnel"),
        "vip" to listOf("vip", "plus", "normal", "public", "tunnel"),
        "normal" to listOf("normal", "plus", "vip", "public", "tunnel"),
        "public" to listOf("public", "normal", "plus", "vip", "tunnel"),
        "tunnel" to listOf("tunnel", "normal", "plus", "vip", "public")
    )

    // An unknown or empty server type uses the normal-first order.
    val priority = priorityMap[activeServerType] ?: listOf("normal", "plus", "vip", "public", "tunnel")
    for (type in priority) {
        val pings = categorizedPings[type] ?: continue
        if (pings.isNotEmpty()) {
            return Pair(pings, type)
        }
    }
    // With input from findMinValueAndIndex, this line is not reached, because every valid ping
    // either lacks all four markers or has one, so some category is non-empty.
    return Pair(categorizedPings.values.flatten(), "fallback")
}

/**
 * "random" picks uniformly, and any other value picks the lowest ping.
 */
fun SplashActivity.selectPing(
    pings: List<Pair<Int, Int>>,
    connectType: String
): Pair<Int, Int> {
    return if (connectType == "random") {
        pings.random()
    } else {
        // On an empty list, random() throws NoSuchElementException, which findMinValueAndIndex
        // catches before it proceeds without connecting.
        pings.minByOrNull { it.second } ?: pings.random()
    }
}

/*
 * Holds the main screen's server list and its link to the VPN and test services. reloadServerList
 * and removeAllServer keep serversCache in step with MmkvManager, and custom configs are stored
 * through MmkvManager as well. startListenBroadcast registers one receiver on the application
 * context, which turns state and timer messages into LiveData and stores delay results; onCleared
 * unregisters it. Delay tests go out as messages: all servers go to V2RayTestService, and the
 * current one goes to the VPN service.
 */
package com.valtavo.esgard.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valtavo.esgard.dto.EConfigType
import com.valtavo.esgard.dto.OutboundBean
import com.valtavo.esgard.dto.ServerConfig
import com.valtavo.esgard.dto.ServersCache
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.util.V2rayConfigUtil
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /** The stored servers, in stored order. */
    val serversCache = mutableListOf<ServersCache>()
    /**
     * Stored as the subscription of each custom server that appendCustomConfigServer adds.
     */
    var subscriptionId = ""
    /** Whether the VPN service runs, as it reports. */
    val isRunning = MutableLiveData<Boolean>()
    /** The session timer's ticks (message 8). */
    val timerResultAction = MutableLiveData<Int>()
    /**
     * Keeps the receiver from being registered twice, and lets onCleared unregister only what was
     * registered.
     */
    private var listening = false

    fun reloadServerList() {
        serversCache.clear()
        for (guid in MmkvManager.decodeServerList()) {
            // A guid whose config is missing is skipped, so the cache can be shorter than the
            // stored list.
            MmkvManager.decodeServerConfig(guid)?.let { serversCache.add(ServersCache(guid, it)) }
        }
    }

    fun removeAllServer() {
        MmkvManager.removeAllServer()
        serversCache.clear()
    }

    /** Stores one full core config, named by its "remarks"; false when it can't be read. */
    fun appendCustomConfigServer(server: String): Boolean = try {
        val json = JsonParser.parseString(server).asJsonObject
        // A missing or unreadable first outbound only leaves the outbound null; the server is
        // still stored.
        val outbound = try { Gson().fromJson(json.getAsJsonArray("outbounds")[0], OutboundBean::class.java) } catch (e: Exception) { null }
        // A blank guid makes MmkvManager create a new one and append it, and a config without
        // "remarks" gets an empty name.
        MmkvManager.encodeServerConfig("", ServerConfig(EConfigType.CUSTOM, subscriptionId, json.get("remarks")?.asString ?: "", outbound, server))
        true
    } catch (e: Exception) {
        Log.e("MainViewModel", "Unreadable custom config", e)
        false
    }

    /** Copies the app's assets (files at the top level) to the core's asset folder, once. */
    fun copyAssets(assets: AssetManager) {
        val dir = Utils.userAssetPath(getApplication())
        viewModelScope.launch(Dispatchers.IO) {
            // Files that already exist are skipped, so later runs never overwrite them.
            for (name in assets.list("") ?: emptyArray()) {
                val target = File(dir, name)
                if (target.exists()) continue
                try {
                    assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
                } catch (e: IOException) {
                    // a folder, not a file
                }
            }
        }
    }

    /** Listens to the service's and the test service's messages, and asks the service for its state. */
    fun startListenBroadcast() {
        val app = getApplication<Application>()
        if (!listening) {
            val filter = IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY)
            // The exported flag exists from API level 33; here it keeps the receiver to the app's
            // own broadcasts.
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else app.registerReceiver(receiver, filter)
            listening = true
        }
        // Sent on every call, so the service reports its state again even when the receiver is
        // already registered.
        MessageUtil.sendMsg2Service(app, AppConfig.MSG_REGISTER_CLIENT, "")
    }

    /** Clears every server's delay and has V2RayTestService measure each one (message 7, answered by 71). */
    fun testAllRealPing() {
        val app = getApplication<Application>()
        // Old results are cleared first, so a server whose test never answers shows no delay
        // rather than a stale one.
        MmkvManager.clearAllTestDelayResults()
        for (item in serversCache) {
            val config = V2rayConfigUtil.getV2rayConfig(app, item.guid)
            // A server whose config cannot be built is marked -1 at once instead of being tested.
            if (config.status) MessageUtil.sendMsg2TestService(app, AppConfig.MSG_MEASURE_CONFIG, Pair(item.guid, config.content))
            else MmkvManager.encodeServerTestDelayMillis(item.guid, -1L)
        }
    }

    /** Has the service measure the delay through the running core (answered by message 61). */
    fun testCurrentServerRealPing() = MessageUtil.sendMsg2Service(getApplication(), AppConfig.MSG_MEASURE_DELAY, "")

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing key reads as 0, which no branch handles.
            when (intent?.getIntExtra("key", 0)) {
                AppConfig.MSG_STATE_RUNNING -> isRunning.value = true
                AppConfig.MSG_STATE_NOT_RUNNING -> isRunning.value = false
                AppConfig.MSG_TIMER -> timerResultAction.value = intent.getSerializableExtra("content") as? Int
                AppConfig.MSG_MEASURE_CONFIG_RESULT -> {
                    @Suppress("UNCHECKED_CAST")
                    val result = intent.getSerializableExtra("content") as? Pair<String, Long> ?: return
                    MmkvManager.encodeServerTestDelayMillis(result.first, result.second)
                }
            }
        }
    }

    override fun onCleared() {
        // Unregistering a receiver that was never registered throws, so the flag is checked first.
        if (listening) getApplication<Application>().unregisterReceiver(receiver)
        listening = false
        super.onCleared()
    }
}

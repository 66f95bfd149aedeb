/*
 * Runs one VPN session across the UI, the VPN service and the core. startV2Ray starts
 * V2RayVpnService only when a server is selected. The service registers itself as serviceControl
 * and calls startV2rayPoint, which builds the config and runs the core. If the core is then
 * running, it reports the state, shows the notification and starts the timer; otherwise it stops
 * the service. While starting, the core's callback asks serviceControl to build the tun.
 * stopV2rayPoint is the reverse path, reached through the service's release.
 */
package com.valtavo.esgard.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.dto.ServerConfig
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.V2rayConfigUtil
import com.valtavo.esgard.utils.FileManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet
import rx.Subscription

/**
 * The connection session: the core, the VPN service that runs it, the session timer, the health
 * tests and the ongoing notification (see the V2RayService*Ext files).
 */
object V2RayServiceManager {
    var serviceControl: ServiceControl? = null
    var mBuilder: NotificationCompat.Builder? = null
    var mNotificationManager: NotificationManager? = null
    var mSubscription: Subscription? = null
    var currentConfig: ServerConfig? = null
    val counterLiveData = MutableLiveData<Int>()
    val timerLiveData = MutableLiveData<Int>()
    /** "splash" or "main": the screen that started the session. */
    val currentActivity = MutableLiveData<String>()
    val isTestConfigActiveLiveData = MutableLiveData<Boolean>()
    val v2rayScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val v2rayPoint: V2RayPoint = Libv2ray.newV2RayPoint(CoreCallback(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    val v2rayExecutor: ExecutorService = Executors.newCachedThreadPool()
    var timerJob: Job? = null
    @Volatile var endTimeMillis = 0L
    @Volatile var isTestingConfig = false
    var lastConfigTestTime = 0L
    var lastConfigDeadShownAt = 0L
    /** The chosen server: (index in serversCache, delay). */
    var minPingNumber: Pair<Int, Int>? = null

    /**
     * Re-read on every call rather than cached. Returns null if the store can't be opened or no
     * server is stored.
     */
    private fun selectedServer() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)?.decodeString("SELECTED_SERVER")

    /** Starts the VPN service on the selected server of the "MAIN" store. */
    fun startV2Ray(context: Context, mode: String) {
        // Set before the selection check, so the screen is recorded even when nothing starts.
        currentActivity.value = mode
        if (selectedServer().isNullOrEmpty()) return
        ContextCompat.startForegroundService(context, Intent(context.applicationContext, V2RayVpnService::class.java))
    }

    /** Runs the core on the selected server's config; called by the VPN service when it starts. */
    fun startV2rayPoint() {
        // Does nothing until a service has registered itself in onStartCommand, and never starts a
        // core that is already running.
        val service = serviceControl?.service ?: return
        if (v2rayPoint.isRunning) return
        val guid = selectedServer() ?: return
        val result = V2rayConfigUtil.getV2rayConfig(service, guid)
        // Both the built config and the decoded server must be present. Otherwise the core isn't
        // run, and the check below stops the service.
        currentConfig = MmkvManager.decodeServerConfig(guid)
        if (result.status && currentConfig != null) {
            isTestConfigActiveLiveData.value = FileManager.getBoolean("isTestConfigActive")
            v2rayPoint.configureFileContent = result.content
            try {
                // An exception is only logged. The isRunning check below then decides between
                // reporting the session and stopping the service.
                v2rayPoint.runLoop(V2rayConfigUtil.settingsStorage?.decodeBool("pref_prefer_ipv6", false) == true)
            } catch (e: Exception) {
                Log.e("V2RayServiceManager", "Core failed to start", e)
            }
        }
        if (v2rayPoint.isRunning) {
            MessageUtil.sendMsg2UI(service, AppConfig.MSG_STATE_RUNNING, "")
            showNotification()
            startTimer(service)
        } else {
            // Stopping runs the service's release, which calls stopV2rayPoint while serviceControl
            // still points at that service.
            serviceControl?.stopService()
        }
    }

    /** Stops the core, tells the UI and removes the notification and the timer. */
    fun stopV2rayPoint() {
        // The service is needed as the broadcast context, so a call made after serviceControl is
        // cleared does nothing.
        val service = serviceControl?.service ?: return
        try {
            v2rayPoint.stopLoop()
        } catch (e: Exception) {
            Log.e("V2RayServiceManager", "Core failed to stop", e)
        }
        MessageUtil.sendMsg2UI(service, AppConfig.MSG_STATE_NOT_RUNNING, "")
        cancelNotification()
    }

    private class CoreCallback : V2RayVPNServiceSupportsSet {
        /**
         * Returns 0 to the core for success and -1 for failure, for example when startService
         * throws because no tun device was established.
         */
        override fun setup(conf: String): Long = try {
            serviceControl?.startService()
            0
        } catch (e: Exception) {
            Log.e("V2RayServiceManager", "VPN setup failed", e)
            -1
        }

        override fun onEmitStatus(code: Long, msg: String): Long {
            Log.d("V2RayServiceManager", msg)
            return 0
        }
    }
}

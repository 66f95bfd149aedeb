/*
 * Android VpnService that hosts the core. Each start command registers this service in
 * V2RayServiceManager and starts the core, which calls back into startService to build the tun.
 * Revocation, stopping and destruction all go through release.
 */
package com.valtavo.esgard.service

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.util.V2rayConfigUtil
import com.valtavo.esgard.utils.FileManager
import go.Seq
import libv2ray.Libv2ray

/**
 * The VPN service: runs the core on the selected server (V2RayServiceManager) behind a tun device.
 */
class V2RayVpnService : VpnService(), ServiceControl {
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        Seq.setContext(applicationContext)
        Libv2ray.initV2Env(Utils.userAssetPath(this), Utils.getDeviceIdForXUDPBaseKey())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.serviceControl = this
        V2RayServiceManager.startV2rayPoint()
        return START_STICKY
    }

    override fun onRevoke() = stopService()

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    override fun getService(): Service = this

    /** Builds the tun device from the settings: addresses, routes, DNS, IPv6 and the direct apps. */
    override fun startService() {
        val settings = V2rayConfigUtil.settingsStorage
        // The /30 address and the default route send all IPv4 traffic into the tun.
        val builder = Builder().setSession(V2RayServiceManager.currentConfig?.remarks ?: "Esgard").setMtu(1500)
            .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0)
        if (settings?.decodeBool("pref_prefer_ipv6", false) == true) builder.addAddress("fd10:1:2::1", 126).addRoute("::", 0)
        for (dns in (settings?.decodeString("pref_vpn_dns") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) builder.addDnsServer(dns)
        // Package names the system rejects, such as apps that aren't installed, are skipped so the
        // tun is still built.
        for (app in FileManager.getString("directApps").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            try { builder.addDisallowedApplication(app) } catch (_: Exception) { }
        }
        // Any earlier tun is closed first. A null from establish throws, which CoreCallback.setup
        // turns into -1.
        closeTun()
        tun = builder.establish() ?: throw IllegalStateException("No tun device")
    }

    override fun stopService() {
        release()
        stopSelf()
    }

    /** Stops the core (and tells the UI) unless that was done already, and closes the tun. */
    private fun release() {
        // The identity check means stopService followed by onDestroy stops the core only once,
        // since the first call clears serviceControl.
        if (V2RayServiceManager.serviceControl === this) {
            V2RayServiceManager.stopV2rayPoint()
            V2RayServiceManager.serviceControl = null
        }
        closeTun()
    }

    private fun closeTun() {
        try { tun?.close() } catch (_: Exception) { }
        tun = null
    }
}

package com.valtavo.esgard.util

import android.content.Context
import android.util.Base64
import com.valtavo.esgard.utils.FileManager

object Utils {
    /** Asks the running VPN service, if any, to stop. */
    fun stopVService(context: Context) = MessageUtil.sendMsg2Service(context, AppConfig.MSG_STATE_STOP, "")

    /** The folder the core reads its assets from (see MainViewModel.copyAssets). */
    fun userAssetPath(context: Context): String =
        (context.getExternalFilesDir("assets") ?: context.getDir("assets", 0)).absolutePath

    /** A 32-byte key for the core's XUDP, derived from the stored device id. */
    fun getDeviceIdForXUDPBaseKey(): String =
        Base64.encodeToString(FileManager.getString("uuid").toByteArray().copyOf(32), Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)

    /**
     * The stored delay test URL (globalSettings' pref_delay_test_url); the second one is the same
     * URL over the other scheme (http <-> https).
     */
    fun getDelayTestUrl(second: Boolean = false): String {
        val url = FileManager.getString("delayTestUrl").ifEmpty { V2rayConfigUtil.settingsStorage?.decodeString("pref_delay_test_url") ?: "" }
        if (!second) return url
        return if (url.startsWith("https://")) "http://" + url.substring(8) else url.replaceFirst("http://", "https://")
    }
}

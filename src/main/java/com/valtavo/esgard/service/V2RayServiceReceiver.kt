/*
 * Measures the connection delay in v2rayScope, but only while the core is running. It tries the
 * primary test URL first and then the alternative one, and sends the result to the UI as text.
 */
package com.valtavo.esgard.service

import com.valtavo.esgard.R
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.Utils
import kotlinx.coroutines.launch

fun V2RayServiceManager.measureV2rayDelay() {
    v2rayScope.launch {
        val service = serviceControl?.service ?: return@launch
        // -1 means no result. It stays -1 when the core is not running or when both attempts throw
        // or return -1.
        var time = -1L
        if (v2rayPoint.isRunning) {
            try {
                time = v2rayPoint.measureDelay(Utils.getDelayTestUrl())
            } catch (e: Exception) {
            }
            // Retry with the alternative test URL if the first measurement failed
            if (time == -1L) {
                try {
                    time = v2rayPoint.measureDelay(Utils.getDelayTestUrl(true))
                } catch (e: Exception) {
                }
            }
        }
        val result = if (time == -1L) service.getString(R.string.connection_test_error)
        else service.getString(
            R.string.connection_test_available,
            time
        )
            // Message code 61 carries either the error text or the available text that includes
            // the delay.
            MessageUtil.sendMsg2UI(service, 61, result)
    }
}

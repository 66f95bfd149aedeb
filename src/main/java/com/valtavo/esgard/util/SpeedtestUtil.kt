package com.valtavo.esgard.util

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import libv2ray.Libv2ray

object SpeedtestUtil {
    private val pool = Executors.newCachedThreadPool()

    /**
     * Delay in ms of the server the core config describes, measured by the core; -1 when it cannot
     * be reached or takes longer than timeout ms (no limit when timeout <= 0).
     */
    fun realPing(config: String, timeout: Long = 0L): Long {
        val future = pool.submit(Callable { Libv2ray.measureOutboundDelay(config, Utils.getDelayTestUrl()) })
        return try {
            if (timeout > 0) future.get(timeout, TimeUnit.MILLISECONDS) else future.get()
        } catch (e: Exception) {
            future.cancel(true)
            -1L
        }
    }
}

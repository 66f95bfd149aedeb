/*
 * Runs a countdown for the VPN session, stops the service when it ends, and probes the tunnel
 * while it runs. startTimer sets endTimeMillis through setEndTime and launches a loop that wakes
 * about once a second. Each loop pass pushes the remaining or elapsed seconds through updateUi and
 * calls maybeTestConnection. The isTestingConfig flag stops a new testConfigConnection round from
 * starting while one is still running. A round pings through measureV2rayDelayWithTimeout, and if
 * every ping fails it may notify the user and stop the service.
 */
package com.valtavo.esgard.service

import android.app.Service
import android.util.Log
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.utils.FileManager
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun V2RayServiceManager.startTimer(service: Service) {
    // Cancel any earlier countdown first, so two loops never race on endTimeMillis.
    timerJob?.cancel()

    val initial = FileManager.getInt("initialTimer")
    // A non-positive initialTimer leaves no countdown running, because the earlier job is already
    // cancelled.
    if (initial <= 0) return

    setEndTime(initial)

    timerJob = v2rayScope.launch(Dispatchers.Default) {
        var lastRemaining = -1

        while (isActive) {
            val now = System.currentTimeMillis()
            // The deadline is read again on every pass, so setRemainingTime can move the end of a
            // running countdown.
            val remainingMs = endTimeMillis - now
            if (remainingMs <= 0L) {
                withContext(Dispatchers.Main) {
                    stopVpnByTime(
                        service,
                        timerLiveData.value ?: initial
                    )
                }
                break
            }

            // Ceiling division keeps partial seconds visible: 1500 ms gives 2 and 1 ms gives 1, so
            // 0 is never shown before the stop branch runs.
            val remaining = ((remainingMs + 999L) / 1000L).toInt()
            // The loop can wake twice within one second, so only a changed value triggers the UI
            // update and the test check.
            if (remaining != lastRemaining) {
                updateUi(service, remaining)
                maybeTestConnection(service)
                Log.d("myapp", "Remaining: $remaining")
                lastRemaining = remaining
            }

            // Wake shortly after the next whole-second boundary
            val sleepMs = (remainingMs % 1000L) + 50L
            if (sleepMs > 0L) delay(sleepMs)
        }
    }
}

 fun V2RayServiceManager.setEndTime(totalSeconds: Int) {
    // The 1000L factor makes the multiplication Long, so large second counts cannot overflow Int.
    endTimeMillis = System.currentTimeMillis() + totalSeconds * 1000L
    timerLiveData.postValue(totalSeconds)
}
fun V2RayServiceManager.setRemainingTime(seconds: Int) {
    endTimeMillis = System.currentTimeMillis() + seconds * 1000L
    timerLiveData.postValue(seconds)
}

 fun V2RayServiceManager.stopTimer() {
    timerJob?.cancel()
    timerJob = null
    endTimeMillis = 0L
}
 fun V2RayServiceManager.stopVpnByTime(service: Service, totalSeconds: Int) {
    val isNotOnSplash = currentActivity.value.toString() != "splash"

    if (isNotOnSplash) {

        showDisconnectedNotification(service, "time-end")
    }

    // Setting the LiveData value directly needs the main thread, which startTimer provides by
    // calling this inside withContext(Main).
    timerLiveData.value = totalSeconds
    val cb = serviceControl
    if (cb != null) {
        cb.stopService()
    } else {
        Utils.stopVService(service)
    }
}

 suspend fun V2RayServiceManager.updateUi(service: Service, remainingSeconds: Int) {
    val isHideTimer = FileManager.getBoolean("isHideTimer", true)
    val base = timerLiveData.value ?: FileManager.getInt("initialTimer")
    // With the timer hidden, elapsed time is shown instead: a base of 3600 with 3540 remaining
    // sends 60, which is shown as 00:01:00.
    val valueToSend = if (isHideTimer) max(0, base - remainingSeconds) else remainingSeconds

    counterLiveData.postValue(valueToSend)
    MessageUtil.sendMsg2UI(service, AppConfig.MSG_TIMER, valueToSend)

    // The counter and the UI message above are sent even on splash; only the notification update
    // is skipped.
    val isOnSplash = currentActivity.value.toString() == "splash"
    if (isOnSplash) return

    val timeLabel = String.format(
        Locale.US,
        "%02d:%02d:%02d",
        valueToSend / 3600,
        (valueToSend % 3600) / 60,
        valueToSend % 60
    )

    val countryLabel: String = run {
        val config = currentConfig
        val raw = config?.remarks ?: ""
        // Drops a trailing underscore plus two letters, then all commas, so "Oslo, North_no"
        // becomes "Oslo North".
        val noCode = raw.replace(Regex("_[a-zA-Z]{2}$"), "")
        noCode.replace(",", "")
    }

    val contentText = when {
        !isHideTimer-> {

            "$timeLabel  •  $countryLabel"
        }
        else -> {
            service.getString(R.string.notification_connected_content) + " " + countryLabel
        }
    }

    withContext(Dispatchers.Main) {
        updateNotification(contentText)
    }
}

 fun V2RayServiceManager.maybeTestConnection(service: Service) {
    if (isTestConfigActiveLiveData.value != true) return
    // No round starts while the core is stopped or while an earlier round still holds
    // isTestingConfig.
    if (!v2rayPoint.isRunning || isTestingConfig) return

    isTestingConfig = true
    lastConfigTestTime = System.currentTimeMillis()
    // The finally block clears the flag even if the round throws or is cancelled.
    v2rayScope.launch { try { testConfigConnection(service) } finally { isTestingConfig = false } }
}

 suspend fun V2RayServiceManager.testConfigConnection(service: Service) {
    val isNotOnSplash = currentActivity.value.toString() != "splash"
    val pingsInThisRound = if (isNotOnSplash) {
        FileManager.getInt("testConfigNumber")

    } else {
        FileManager.getInt("testConfigNumberSplash")

    }

    val pingSpacingMs = FileManager.getInt("testConfigDuration").toLong()
    val restBetweenRoundsMs = FileManager.getInt("testConfigWaitForNext").toLong()

    var failures = 0
    var successes = 0

    repeat(pingsInThisRound) { attempt ->
        if (!v2rayPoint.isRunning) { isTestingConfig = false; return }

        val deadline = FileManager.getInt("testConfigTimeout").toLong()

        val latencyMs = measureV2rayDelayWithTimeout(deadline)
        // Any result below 1 counts as a failure, including the -1 returned for timeouts and
        // errors.
        if (latencyMs < 1) failures++ else successes++

        if (attempt < pingsInThisRound - 1) delay(pingSpacingMs)
    }

    // A single success in the round is enough to treat the config as alive.
    if (successes == 0) {
        val now = System.currentTimeMillis()
        val cooldownMs = 15 * 60_000L
        // The notification is shown at most once per 15-minute window; a stop is not limited by
        // this window.
        val canShowAgain = now - lastConfigDeadShownAt >= cooldownMs
        val optional = FileManager.getBoolean("isConfigDeadOptional", true)

        AngApplication.analytics.logEvent("test_config_dead", null)

        withContext(Dispatchers.Main) {
            if (currentActivity.value.toString() != "splash" && canShowAgain) {
                if (optional) {
                    showDisconnectedNotification( service,"config-dead-optional")
                } else {
                    showDisconnectedNotification(service,"config-dead")
                }
                lastConfigDeadShownAt = now
            }
            // The mandatory stop happens even on splash or during the cooldown, as long as
            // serviceControl is set.
            if (!optional) {
                val cb = serviceControl ?: return@withContext
                timerJob?.cancel()
                val base = FileManager.getInt("initialTimer")
                timerLiveData.value = base
                cb.stopService()
            }
        }
    }

    // isTestingConfig stays true during this rest, so the next round starts at least
    // restBetweenRoundsMs after this one ends.
    delay(restBetweenRoundsMs)
    isTestingConfig = false
}
 suspend fun V2RayServiceManager.measureV2rayDelayWithTimeout(
    maxPing: Long
): Long {
    val cb = serviceControl ?: return -1L
    if (cb.getService() == null) return -1L
    if (!v2rayPoint.isRunning) return -1L
    
    val task = Callable {
        try {
            var d = v2rayPoint.measureDelay(Utils.getDelayTestUrl())
            // If the first URL gives -1, the alternate test URL is tried once before giving up.
            if (d == -1L) d = v2rayPoint.measureDelay(Utils.getDelayTestUrl(true))
            d
        } catch (_: Exception) { -1L }
    }
    
    val future = v2rayExecutor.submit(task)
    return try {
        // Waits at most maxPing ms for the executor task; on timeout the task is cancelled with
        // interruption.
        future.get(maxPing, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
        future.cancel(true)
        -1L
    } catch (_: Exception) { -1L }
}

fun V2RayServiceManager.secondsToTime(seconds: Int): String {
    // For example, 3725 seconds becomes 01:02:05.
    val secs = seconds % 60
    val minutes = seconds / 60 % 60
    val hours = seconds / 3600
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
}

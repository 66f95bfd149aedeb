/*
 * Dispatches the integer under "key" of each broadcast to V2RayServiceManager. Depending on the
 * key, it replies with the core's state, stops the service, measures delay, resets the remaining
 * time or stops the timer. A null intent or an unknown key does nothing.
 */
package com.valtavo.esgard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.utils.FileManager

/**
 * Receiver of action com.valtavo.esgard.action.service: the messages of the UI and of the
 * notification's Stop button to the VPN session.
 */
class V2RayServiceMsgReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val m = V2RayServiceManager
        when (intent?.getIntExtra("key", 0)) {
            AppConfig.MSG_REGISTER_CLIENT -> MessageUtil.sendMsg2UI(context,
                if (m.v2rayPoint.isRunning) AppConfig.MSG_STATE_RUNNING else AppConfig.MSG_STATE_NOT_RUNNING, "")
            AppConfig.MSG_STATE_STOP -> m.serviceControl?.stopService()
            AppConfig.MSG_MEASURE_DELAY -> m.measureV2rayDelay()
            // Only a positive stored timer resets the end time, and only while the core runs.
            AppConfig.MSG_SET_TIMER -> FileManager.getInt("timer").let { if (it > 0 && m.v2rayPoint.isRunning) m.setRemainingTime(it) }
            AppConfig.MSG_MANUAL_STOP -> { m.stopTimer(); m.counterLiveData.postValue(0) }
        }
    }
}

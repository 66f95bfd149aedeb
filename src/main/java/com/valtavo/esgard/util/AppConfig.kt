package com.valtavo.esgard.util

/**
 * Broadcast actions and message codes exchanged between the UI, the VPN service and the test
 * service. Each message carries its code as extra "key" and a Serializable as extra "content".
 */
object AppConfig {
    const val BROADCAST_ACTION_SERVICE = "com.valtavo.esgard.action.service"
    const val BROADCAST_ACTION_ACTIVITY = "com.valtavo.esgard.action.activity"

    // To the service
    const val MSG_REGISTER_CLIENT = 1 // asks the service to report its state
    const val MSG_STATE_STOP = 4
    const val MSG_MEASURE_DELAY = 6 // delay test of the current server, answered with 61
    const val MSG_SET_TIMER = 84 // applies the stored "timer" to the running session
    const val MSG_MANUAL_STOP = 840

    // To the UI
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_TIMER = 8
    const val MSG_MEASURE_CONFIG_RESULT = 71

    // To V2RayTestService
    const val MSG_MEASURE_CONFIG = 7
}

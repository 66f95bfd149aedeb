package com.valtavo.esgard.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.valtavo.esgard.service.V2RayTestService
import java.io.Serializable

/**
 * Messages are broadcasts inside the app (or, for the test service, start commands) with the code
 * in extra "key" and the payload in extra "content".
 */
object MessageUtil {
    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) =
        sendMsg(ctx, AppConfig.BROADCAST_ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) =
        sendMsg(ctx, AppConfig.BROADCAST_ACTION_ACTIVITY, what, content)

    fun sendMsg2TestService(ctx: Context, what: Int, content: Serializable) {
        try {
            ctx.startService(Intent(ctx, V2RayTestService::class.java).putExtra("key", what).putExtra("content", content))
        } catch (e: Exception) {
            Log.e("MessageUtil", "Failed to send to the test service", e)
        }
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        try {
            ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
        } catch (e: Exception) {
            Log.e("MessageUtil", "Failed to send message $what", e)
        }
    }
}

/*
 * Runs real-ping tests of configs on a fixed thread pool, launching one coroutine for each start
 * intent. A measure request runs one test and sends the echoed key and the delay back to the UI,
 * and code 72 cancels the tests still running. onCreate sets up the native core environment before
 * any test can run, and onDestroy closes the pool.
 */
package com.valtavo.esgard.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.SpeedtestUtil
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.utils.FileManager
import go.Seq
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import libv2ray.Libv2ray

class V2RayTestService : Service() {
    /**
     * The pool size is read once for each service instance and defaults to 10 concurrent tests.
     */
    private val testThreads = FileManager.getInt("testThreads", 10)

    /**
     * Given only a dispatcher, CoroutineScope adds its own Job. Code 72 looks up that Job to
     * cancel its children.
     */
    private val realTestScope by lazy {
        val dispatcher = Executors.newFixedThreadPool(testThreads).asCoroutineDispatcher()
        CoroutineScope(dispatcher)
    }

    override fun onBind(intent: Intent?): IBinder?  = null

    override fun onCreate() {
        super.onCreate()
        Seq.setContext(this)
        Libv2ray.initV2Env(Utils.userAssetPath(this), Utils.getDeviceIdForXUDPBaseKey())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The timeout is read again on every command, so a changed "maxPing" applies only to tests
        // launched after the change.
        val timeout = FileManager.getInt("maxPing").toLong()
        // A null intent matches no branch and is ignored.
        when (intent?.getIntExtra("key", 0)) {
            // Measure a config, or 72: cancel running measurements
            AppConfig.MSG_MEASURE_CONFIG -> {
                // The second value is what gets measured. The first is echoed back with the result
                // (-1 on failure) in MSG_MEASURE_CONFIG_RESULT.
                val content = intent.getSerializableExtra("content") as Pair<String, String>
                realTestScope.launch {
                    var result = -1L
                    try {
                        result = SpeedtestUtil.realPing(content.second, timeout)
                    } catch (e: Exception) {
                    }
                    MessageUtil.sendMsg2UI(this@V2RayTestService, AppConfig.MSG_MEASURE_CONFIG_RESULT, Pair(content.first, result))
                }
            }

            72 -> {
                realTestScope.coroutineContext[Job]?.cancelChildren()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Closing the dispatcher shuts its pool down, so no worker threads outlive the service.
        (realTestScope.coroutineContext[ContinuationInterceptor] as ExecutorCoroutineDispatcher).close()
        super.onDestroy()
    }
}

package com.valtavo.esgard

import com.valtavo.esgard.apistub.ApiServer
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.service.stopTimer
import com.valtavo.esgard.start.Host
import com.valtavo.esgard.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every job test runs the app in its host, as the start does, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: Host

    @Before
    fun startHost() {
        host = Host()
    }

    @After
    fun stopHost() {
        host.close()
        // A device starts each run in a new process; this JVM keeps the session object between tests.
        V2RayServiceManager.run { v2rayPoint.stopLoop(); stopTimer(); serviceControl = null; isTestingConfig = false; lastConfigDeadShownAt = 0L }
    }

    fun text(id: Int, vararg args: Any): String = host.app.getString(id, *args)

    fun onScreen(text: String, ms: Long = 30_000) = host.pump(ms) { host.screenTexts().any { text in it } }

    /** Launches the app, grants the VPN permission and waits for the main screen with its servers. */
    fun startToMain(): MainActivity {
        host.launch()
        if (onScreen(text(R.string.vpn_allow))) host.click(text(R.string.vpn_allow))
        assertTrue(host.pump(60_000) { (host.top as? MainActivity)?.mainViewModel?.serversCache?.isNotEmpty() == true })
        host.pump(200) // the main screen's posted work (settingsInit) runs
        return host.top as MainActivity
    }

    val api get() = ApiServer.data
}

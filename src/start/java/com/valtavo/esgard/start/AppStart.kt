package com.valtavo.esgard.start

import com.valtavo.esgard.R
import com.valtavo.esgard.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app in its host, Robolectric, from the manifest's launcher activity against the
 * API stand-in on this machine, printing what each screen shows until the main screen stands with
 * the servers from the API. Pictures of the screens go to target/screens where native graphics work.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val host = Host(print = true, shots = File("target/screens").apply { deleteRecursively() })
        println("API stand-in at ${host.api}")
        host.launch()
        val allow = host.app.getString(R.string.vpn_allow)
        if (host.pump(30_000) { allow in host.screenTexts() }) host.click(allow)
        val ready = host.pump(60_000) { (host.top as? MainActivity)?.mainViewModel?.serversCache?.isNotEmpty() == true }
        host.pump(1500)
        val main = host.top
        if (main != null) host.screen("${main.javaClass.simpleName} (now)", main.window.decorView)
        (main as? MainActivity)?.mainViewModel?.serversCache?.forEach { println("  server: ${it.config.remarks}") }
        host.close()
        check(ready) { "the main screen did not stand with the API's servers" }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

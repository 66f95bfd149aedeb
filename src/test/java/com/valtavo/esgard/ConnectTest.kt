/*
 * Runs the connect flows through the home screen's button. It checks the label, the VPN service,
 * the ongoing notification, the dialogs, and the report sent to the API. It also calls the server
 * choice code directly with set ping lists. press clicks and then pumps 100 ms. connected waits up
 * to 30 s for the connected label and the running service together. The choice tests fill the view
 * model's server cache and main's ping list in the same order, so the i-th ping belongs to
 * names[i]. They then read V2RayServiceManager.minPingNumber, whose first value indexes names.
 */
package com.valtavo.esgard

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.valtavo.esgard.apistub.ApiServer
import com.valtavo.esgard.dto.EConfigType
import com.valtavo.esgard.dto.ServerConfig
import com.valtavo.esgard.dto.ServersCache
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.service.V2RayVpnService
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.SplashActivity
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.ui.fragments.findMinValueAndIndex
import com.valtavo.esgard.ui.fragments.selectPing
import com.valtavo.esgard.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Connect, a failed connect, cancel, disconnect, and the server choice rules. */
class ConnectTest : AppTest() {
    /**
     * Each test sets this from startToMain before any helper below reads it.
     */
    private lateinit var main: MainActivity
    private val home get() = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    private fun label() = home.binding.lblConnect.text.toString()
    private fun vpnUp() = V2RayVpnService::class.java.name in host.services
    private fun notifications() = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    private fun press() {
        home.binding.btnConnect.performClick()
        host.pump(100)
    }

    private fun connected() = host.pump(30_000) { label() == text(R.string.connected) && vpnUp() }

    @Test
    fun connectPingsChoosesAndStartsTheVpn() {
        main = startToMain()
        FileManager.set("appOpenCount", 2) // a later open: the AC ad is due (timeForActivateAds 1)
        press()
        // While connecting, the label reads the connecting text followed by a percentage.
        assertTrue(label(), label().matches(Regex("${text(R.string.connecting)} \\d+%")))
        assertTrue(connected())
        // connectType "fastest", server_type "normal": one of the untagged servers; V-NewYork_us is dead
        val name = home.binding.lblName.text.toString()
        assertTrue(name, name in listOf("Frankfurt", "Paris"))
        assertEquals(host.app.getColor(R.color.colorGreen), home.binding.btnConnect.backgroundTintList!!.defaultColor)
        // The ongoing notification's text ends with the chosen server's name.
        val n = notifications().first { it.flags and Notification.FLAG_ONGOING_EVENT != 0 }
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(name))
        assertTrue(onScreen(text(R.string.best_server_found)))
        host.click(text(R.string.establish_connection))
        assertTrue(onScreen(api.getAsJsonObject("import").getAsJsonObject("settings")["connectMessage"].asString))
        assertTrue(onScreen(text(R.string.connected_successful)))
        assertTrue(host.pump(3000) { home.binding.lblTime.text.toString() != text(R.string.zero_timer) })
        // The API ends up with exactly one report, for the dead V-NewYork_us server.
        assertTrue(host.pump(5000) { ApiServer.reported.toSet() == setOf("V-NewYork_us - 127.0.0.1") })
    }

    @Test
    fun connectFailsWhenNoServerAnswers() {
        val import = api.getAsJsonObject("import")
        // The fourth config link belongs to the dead server. The import holds it twice, the copy
        // renamed Rome_it, and no custom configs, so no server answers.
        val dead = import.getAsJsonArray("config")[3].asString
        import.add("config", JsonArray().apply { add(dead); add(JsonPrimitive(dead.replace("V-NewYork_us", "Rome_it"))) })
        import.add("customConfig", JsonArray())
        main = startToMain()
        press()
        assertTrue(onScreen(text(R.string.failed_to_connect), 20_000))
        assertEquals(text(R.string.try_again), label())
        assertFalse(vpnUp())
        // Reloading returns to the splash screen and finishes the main screen.
        host.click(text(R.string.reload_servers))
        assertTrue(host.pump(5000) { host.top is SplashActivity })
        assertTrue(main.isFinishing)
    }

    @Test
    fun pressWhileConnectingCancels() {
        main = startToMain()
        // Robolectric runs the connecting animation's frames on a moving clock, which would let the
        // whole attempt pass while the looper idles: the second press follows the first at once.
        home.binding.btnConnect.performClick()
        // The second press comes before the attempt can end and must clear isConnecting.
        assertTrue(main.isConnecting)
        press()
        assertFalse(main.isConnecting)
        assertEquals(text(R.string.not_connected), label())
        host.pump(5000)
        assertFalse(vpnUp())
        assertEquals(text(R.string.not_connected), label())
    }

    @Test
    fun disconnectStopsTheVpn() {
        main = startToMain()
        press()
        assertTrue(connected())
        press()
        host.click(text(R.string.disconnect_ask_yes))
        // Waits for both the service to leave and isRunning to turn false.
        assertTrue(host.pump(5000) { !vpnUp() && main.mainViewModel.isRunning.value == false })
        assertEquals(text(R.string.not_connected), label())
        assertTrue(notifications().isEmpty())
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun serverChoiceByMaxPingTagsAndServerType() {
        main = startToMain()
        main.resumed = false // the choice only: connectRandom then shows the disconnected state
        FileManager.set("isCheckConfigs", false)
        // The choices below count only pings from 1 to 3000.
        FileManager.set("maxPing", 3000)
        val names = listOf("Berlin_de", "Lyon_fr", "p-Oslo_no", "V-Rome_it", "@-Lima_pe", "T-Kyiv_ua")
        main.mainViewModel.serversCache.apply {
            clear()
            // Index i ties each name to guid "g$i" and to ping i in choose.
            names.forEachIndexed { i, n -> add(ServersCache("g$i", ServerConfig(EConfigType.VLESS, remarks = n))) }
        }
        fun choose(type: String, vararg pings: Int): String? {
            FileManager.set("server_type", type)
            FileManager.set("connectType", "fastest")
            // Cleared first, so a null result means no server was chosen.
            V2RayServiceManager.minPingNumber = null
            main.pingListArray.apply { clear(); addAll(pings.toList()) }
            home.findMinValueAndIndex()
            return V2RayServiceManager.minPingNumber?.let { names[it.first] }
        }
        // Berlin 500, Lyon 400, Oslo 300, Rome 200, Lima 100, Kyiv 600. "normal" takes Lyon, the
        // lowest untagged server, and an unknown type falls back to normal.
        val all = intArrayOf(500, 400, 300, 200, 100, 600)
        // each server type takes its own tag first
        for ((type, pick) in listOf("normal" to "Lyon_fr", "plus" to "p-Oslo_no", "vip" to "V-Rome_it",
                "public" to "@-Lima_pe", "unknown" to "Lyon_fr")) assertEquals(type, pick, choose(type, *all))
        // timer starts at 1, so the check below sees it take tunnelTimer's value when a tunnel
        // server is picked.
        FileManager.set("timer", 1)
        assertEquals("T-Kyiv_ua", choose("tunnel", *all))
        assertEquals(FileManager.getInt("tunnelTimer"), FileManager.getInt("timer"))
        // only 1..maxPing counts: 3001, 0 (untested) and -1 drop out; then normal -> plus before vip
        assertEquals("p-Oslo_no", choose("normal", 3001, 0, 50, 20, -1, 10))
        // Berlin at exactly 3000 is within maxPing.
        assertEquals("Berlin_de", choose("normal", 3000, 0, 50, 20, -1, 10))
        // fallback orders of vip (plus next) and tunnel (normal next)
        assertEquals("p-Oslo_no", choose("vip", 500, 400, 300, -1, 100, 50))
        // T-Kyiv is dead, so tunnel falls to normal, and Lyon at 400 beats Berlin at 500.
        assertEquals("Lyon_fr", choose("tunnel", 500, 400, 300, 200, 100, -1))
        // nothing within maxPing: no choice, no dialog; all dead: the error dialog
        assertNull(choose("normal", 3001, 0, 5000, 0, -1, 4000))
        assertFalse(text(R.string.failed_to_connect) in host.screenTexts())
        // Every ping is -1, so nothing is chosen and the failed-to-connect dialog appears.
        assertNull(choose("normal", -1, -1, -1, -1, -1, -1))
        assertTrue(onScreen(text(R.string.failed_to_connect)))
    }

    @Test
    fun pickRandomUnderPreferredPingOrLowest() {
        FileManager.set("preferredPing", 200)
        val h = HomeFragment()
        // Collects the indices chosen over 60 random picks.
        fun picks(vararg p: Pair<Int, Int>) = (1..60).map { h.selectPing(p.toList(), "random").first }.toSet()
        // With preferredPing 200, only the pings under 200 (150 and 199) are picked. 200 itself is
        // not.
        assertEquals(setOf(0, 2), picks(0 to 150, 1 to 250, 2 to 199, 3 to 200))
        // With no ping under 200, both candidates are picked.
        assertEquals(setOf(1, 3), picks(1 to 250, 3 to 300))
        assertEquals(2 to 120, h.selectPing(listOf(1 to 250, 2 to 120, 0 to 150), "fastest"))
    }
}

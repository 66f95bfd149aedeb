/*
 * Runs whole VPN sessions through V2RayServiceManager: connecting from the home button, the
 * countdown and its hide-timer variant, the health test that ends a dead session, switching
 * servers from the notification and from the home screen, and push messages. connect waits until
 * the core runs and the view model and connect label agree, then lets the connect flow's own timer
 * message pass so that later setTimer calls are not overwritten. setTimer stores the seconds first
 * and only then sends MSG_SET_TIMER with an empty payload, so the stored value is what takes
 * effect. Notification 1 belongs to the running session, and 1001 carries the disconnected and
 * dead-config notices.
 */
package com.valtavo.esgard

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.service.V2RayTestService
import com.valtavo.esgard.service.secondsToTime
import com.valtavo.esgard.service.updateUi
import com.valtavo.esgard.ui.ChangeServerActivity
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.MyFirebaseMessagingService
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.utils.FileManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SessionTest : AppTest() {
    private val nm get() = host.app.getSystemService(NotificationManager::class.java)
    /**
     * Looks up a posted notification by id; null when none with that id is posted.
     */
    private fun note(id: Int): Notification? = shadowOf(nm).getNotification(id)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * Null when the top activity is not MainActivity, so the waits that use it keep polling
     * instead of failing.
     */
    private fun label(id: Int) = (host.top as? MainActivity)?.findViewById<TextView>(id)?.text?.toString()
    private val running get() = V2RayServiceManager.v2rayPoint.isRunning
    /**
     * remarks is the running config's name; shown server names are prefixes of it, hence the
     * startsWith checks.
     */
    private val remarks get() = V2RayServiceManager.currentConfig?.remarks ?: ""
    private fun setTimer(seconds: Int) {
        FileManager.set("timer", seconds)
        MessageUtil.sendMsg2Service(host.app, AppConfig.MSG_SET_TIMER, "")
    }

    /** From the app's start: the connect button, until the session runs and the home screen shows it. */
    private fun connect(before: () -> Unit = {}): MainActivity {
        val main = startToMain()
        before()
        main.findViewById<View>(R.id.btn_connect).performClick()
        assertTrue(host.pump(30_000) { running && main.mainViewModel.isRunning.value == true && label(R.id.lbl_connect) == text(R.string.connected) })
        host.pump(1_500) // the connect flow's own message 84 (sent again after a second)
        return main
    }

    /** The rows of the server dialog on screen: name -> row. */
    private fun serverRows(): Map<String, View> {
        assertTrue(host.pump(5_000) { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.recyclerServers) != null } })
        val list = ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<RecyclerView>(R.id.recyclerServers)
        // Rows are keyed by their shown name, taken from the list's current child views.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.tvServerName).text.toString() }
    }

    /** Picks the first listed server other than the running one; returns its shown name. */
    private fun pickOther(rows: Map<String, View>): String {
        // The row whose name starts the running remarks is skipped; first throws if no other row
        // exists.
        val (name, row) = rows.entries.first { !remarks.startsWith(it.key) }
        row.performClick()
        return name
    }

    @Test
    fun sessionTimerCountsDownFollowsHideTimerAndEnds() {
        val main = connect()
        // The default session is one hour, so within three seconds the label reads 00:59:4x or
        // 00:59:5x.
        assertTrue(host.pump(3_000) { label(R.id.lbl_time)?.matches(Regex("00:59:[45]\\d")) == true })
        // The notification text is the remaining time, then two spaces, a bullet, two spaces, and
        // the server name.
        assertTrue(note(1)!!.text().matches(Regex("00:59:[45]\\d  •  \\S.*")))
        // isHideTimer: the label and the notification show the elapsed time (base - remaining), not the remaining.
        FileManager.set("isHideTimer", true)
        // Right after connecting, the elapsed time is near zero, so the label reads 00:00:0x or
        // 00:00:1x.
        assertTrue(host.pump(3_000) { label(R.id.lbl_time)?.matches(Regex("00:00:[01]\\d")) == true })
        assertTrue(note(1)!!.text().startsWith(text(R.string.notification_connected_content) + " "))
        FileManager.set("isHideTimer", false)
        setTimer(0) // no time stored: message 84 leaves the session as it is
        host.pump(300)
        // The end time is still more than 3,000,000 ms (50 minutes) away, so a timer of 0 did not
        // cut the session.
        assertTrue(V2RayServiceManager.endTimeMillis - System.currentTimeMillis() > 3_000_000)
        // Message 84: the stored "timer" becomes the remaining time; ticks round up, so 1 is the last one shown.
        val ticks = mutableListOf<Int>()
        // LiveData hands its current value to a new observer, so the list is cleared afterwards to
        // keep only new ticks.
        main.mainViewModel.timerResultAction.observeForever { ticks += it }
        ticks.clear()
        setTimer(3)
        // A 3 s timer ends the session both in the service and in the view model.
        assertTrue(host.pump(10_000) { !running && main.mainViewModel.isRunning.value == false })
        assertEquals(1, ticks.last())
        // 2 must be seen on the way, and 0 is never sent.
        assertTrue("$ticks", 2 in ticks && 0 !in ticks)
        // The end posts notification 1001 with the disconnected title; the home labels then reset
        // to zero_timer and not_connected.
        assertEquals(text(R.string.notification_disconnected_title), note(1001)?.title())
        host.pump(200)
        assertEquals(text(R.string.zero_timer), label(R.id.lbl_time))
        assertEquals(text(R.string.not_connected), label(R.id.lbl_connect))
    }

    @Test
    fun timerDisplayRules() {
        val home = HomeFragment()
        // Hours do not wrap at 24: 90000 s is 25 h, shown as 25:00:00, and 3725 s is 1 h 2 min 5
        // s; both formatters must agree.
        for ((seconds, shown) in listOf(59 to "00:00:59", 3725 to "01:02:05", 90000 to "25:00:00")) {
            assertEquals(shown, home.secondsToTime(seconds))
            assertEquals(shown, V2RayServiceManager.secondsToTime(seconds))
        }
        // The sent value: remaining, or with isHideTimer the elapsed base - remaining, never below 0.
        val m = V2RayServiceManager
        val service = Robolectric.setupService(V2RayTestService::class.java)
        try {
            // updateUi runs with currentActivity set to splash, which is cleared in finally so
            // that no later test sees it.
            m.currentActivity.value = "splash"
            m.timerLiveData.value = 3600
            // With a base of 3600: hiding with 3540 remaining sends 60 elapsed, not hiding sends
            // 3540, and hiding with 4000 remaining would be -400, so 0 is sent.
            for ((hide, remaining, sent) in listOf(Triple(true, 3540, 60), Triple(false, 3540, 3540), Triple(true, 4000, 0))) {
                FileManager.set("isHideTimer", hide)
                runBlocking { m.updateUi(service, remaining) }
                // Idling the main looper runs anything updateUi posted there before
                // counterLiveData is read.
                shadowOf(android.os.Looper.getMainLooper()).idle()
                assertEquals(sent, m.counterLiveData.value)
            }
        } finally {
            m.currentActivity.value = null
        }
    }

    @Test
    fun healthTestDeadRoundNotifiesAndStopsUnlessOptional() {
        val main = connect {
            // Stored before the connect click, these small test duration and wait values bring the
            // health rounds quickly, and the optional flag makes a dead round only notify.
            FileManager.set("testConfigDuration", 100)
            FileManager.set("testConfigWaitForNext", 300)
            FileManager.set("isConfigDeadOptional", true)
        }
        assertNull(note(1001))
        FileManager.set("delayTestUrl", "http://127.0.0.1:9/") // the server stops answering
        // A dead round with the optional flag posts 1001 with the optional text but keeps the
        // session running.
        assertTrue(host.pump(15_000) { note(1001) != null })
        assertEquals(text(R.string.notification_config_dead_title), note(1001)!!.title())
        assertEquals(text(R.string.notification_config_dead_optional), note(1001)!!.text())
        assertTrue(running)
        // With the flag off, the next dead round stops the session.
        FileManager.set("isConfigDeadOptional", false)
        assertTrue(host.pump(15_000) { !running && main.mainViewModel.isRunning.value == false })
        host.pump(200)
        assertEquals(text(R.string.not_connected), label(R.id.lbl_connect))
    }

    @Test
    fun notificationChangesServerKeepingTheTimeAndStops() {
        connect()
        // 1000 s is 16 min 40 s, so the notification reads 00:16:xx.
        setTimer(1000)
        assertTrue(host.pump(3_000) { note(1)!!.text().startsWith("00:16:") })
        val actions = note(1)!!.actions
        // Stop comes first and change server second; the action indexes used below rely on this
        // order.
        assertEquals(listOf(text(R.string.notification_action_stop_v2ray), text(R.string.change_server)), actions.map { it.title.toString() })
        actions[1].actionIntent.send()
        assertTrue(host.pump(5_000) { host.top is ChangeServerActivity })
        host.pump(1_500) // the screen hears the session's ticks
        val rows = serverRows()
        assertEquals(setOf("Frankfurt", "P-Amsterdam", "Paris", "T-Helsinki"), rows.keys) // New York does not answer
        for (row in rows.values) {
            val ping = row.findViewById<TextView>(R.id.tvPing)
            // Every listed server shows a numeric ping in green.
            assertTrue(ping.text.matches(Regex("\\d+ ms")))
            assertEquals(Color.parseColor("#4CAF50"), ping.currentTextColor)
        }
        // Paris gets the fr flag drawable.
        assertEquals(R.drawable.fr, shadowOf(rows["Paris"]!!.findViewById<ImageView>(R.id.ivFlag).drawable).createdFromResId)
        val picked = pickOther(rows)
        // Picking a server writes the remaining time back to timer, now between 900 and 999 s, so
        // the new session keeps the countdown instead of starting a fresh hour.
        assertTrue(FileManager.getInt("timer") in 900..999)
        // The new session runs under the picked name, and the notification still shows 00:16 with
        // that name.
        assertTrue(host.pump(10_000) { running && remarks.startsWith(picked) && note(1)?.text()?.matches(Regex("00:16:\\d\\d  •  $picked")) == true })
        // The stop action ends the session and removes notification 1.
        note(1)!!.actions[0].actionIntent.send()
        assertTrue(host.pump(5_000) { !running && note(1) == null })
    }

    @Test
    fun homeChangeServerSwitchesTheSession() {
        val main = connect()
        val button = main.findViewById<View>(R.id.btnChangeServer)
        assertTrue(button.isShown)
        button.performClick()
        val picked = pickOther(serverRows())
        assertTrue(host.pump(10_000) { running && remarks.startsWith(picked) && main.mainViewModel.isRunning.value == true })
        // The toast names the full remarks, while the home label shows only the picked name.
        assertEquals("Switched to $remarks", ShadowToast.getTextOfLatestToast())
        assertEquals(picked, label(R.id.lbl_name))
        assertEquals(text(R.string.connected), label(R.id.lbl_connect))
    }

    @Test
    fun pushMessageWithUrlOpensIt() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "News").addData("body", "Read it").build())
        // The same service posts a notification only when the message has a url.
        assertTrue(shadowOf(nm).allNotifications.isEmpty()) // no url: no notification
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "News").addData("url", "${host.api}/news").build())
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("News", shown.title())
        // The content intent opens the url in a single ACTION_VIEW intent.
        shown.contentIntent.send()
        host.pump(100)
        assertEquals(Intent.ACTION_VIEW to "${host.api}/news", host.opened.single().let { it.action to it.dataString })
    }
}

package com.valtavo.esgard.start

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.valtavo.esgard.apistub.ApiServer
import com.valtavo.esgard.ui.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part that Robolectric leaves out, as Android would do it: starts the API stand-in and
 * points the app at it, builds each activity the app starts, creates and starts each service, stops
 * them again, and lets the main looper run while the app's own threads work. Used by the start and
 * the tests.
 */
class Host(private val print: Boolean = false, private val shots: File? = null) {
    val api = ApiServer.start(0)
    val app = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = linkedMapOf<String, ServiceController<out Service>>()
    val opened = mutableListOf<Intent>()
    private val seenDialogs = mutableSetOf<Dialog>()
    private var toasts = 0
    private var screens = 0

    init {
        System.setProperty("esgard.api", api)
        // A device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5d1c0a7e9b3f4a21")
    }

    /** What the person answers on the system's VPN consent screen. */
    var vpnConsent = true

    val top: Activity? get() = activities.lastOrNull { !it.get().isFinishing }?.get()

    /** Launches the manifest's launcher activity as the launcher does. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): SplashActivity {
        start(intent.setClass(app, SplashActivity::class.java))
        return activities.last().get() as SplashActivity
    }

    /** Runs the app for [ms] of its time, or until [until] holds. */
    fun pump(ms: Long = 2000, until: () -> Boolean = { false }): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            looper.idle()
            handOn()
            if (until()) return true
            looper.idleFor(Duration.ofMillis(STEP))
            Thread.sleep(STEP / 2)
            left -= STEP
        }
        looper.idle()
        handOn()
        return until()
    }

    /** Hands the app's recorded requests on: started activities and services, finished or stopped ones. */
    fun handOn() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            start(intent)
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // A bound service of another app (the store's install-referrer service) is that app's.
            if (intent.component?.packageName != app.packageName) continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
        for (controller in activities.toList()) {
            if (controller.get().isFinishing) {
                val wasTop = controller === activities.last()
                activities.remove(controller)
                if (wasTop) controller.pause().stop()
                controller.destroy()
                if (wasTop) activities.lastOrNull()?.start()?.resume()
            }
        }
        show()
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        if (name == null && intent.action == null && intent.data == null) {
            // The system's VPN consent screen (the intent VpnService.prepare gave): the person answers it.
            if (vpnConsent) ShadowVpnService.setPrepareResult(null)
            shadowOf(top).receiveResult(intent, if (vpnConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            return
        }
        if (name == null || !name.startsWith("com.valtavo.esgard")) {
            opened += intent
            if (print) println("[opens outside the app] ${intent.action} ${intent.dataString ?: intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""}")
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            for (c in activities.toList()) c.get().finish()
        }
        activities.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        activities += controller
        if (print) screen(controller.get().javaClass.simpleName, controller.get().window.decorView)
    }

    /** Prints each new dialog and toast as it appears. */
    private fun show() {
        for (dialog in ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing && seenDialogs.add(dialog) && print) {
                screen("dialog on ${top?.javaClass?.simpleName}", dialog.window!!.decorView)
            }
        }
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) {
            toasts = shown
            if (print) println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    fun screen(title: String, root: View) {
        println("=== $title ===")
        texts(root).forEach { println("  $it") }
        shots?.let { dir ->
            try {
                if (root.width > 0 && root.height > 0) {
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    dir.mkdirs()
                    FileOutputStream(File(dir, "%02d-%s.png".format(++screens, title.replace(Regex("\\W+"), "_")))).use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
            } catch (e: Throwable) {
                println("  (no picture: ${e.javaClass.simpleName})")
            }
        }
    }

    /** The texts a person sees on [root]: visible text views, hints and progress bars. */
    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            when (v) {
                is EditText -> out += "[${v.text.ifEmpty { v.hint ?: "" }}]"
                is TextView -> if (v.text.isNotBlank()) out += v.text.toString()
                is ProgressBar -> if (!v.isIndeterminate) out += "(${v.progress}%)"
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Taps the visible view that shows [text], on the top dialog or else the top activity. */
    fun click(text: String) {
        val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.reversed() +
            listOfNotNull(top?.window?.decorView)
        fun find(v: View): View? {
            if (!v.isShown) return null
            if (v is TextView && v.text.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        val view = roots.firstNotNullOfOrNull { find(it) } ?: throw AssertionError("no \"$text\" on screen: ${screenTexts()}")
        if (print) println("[taps] $text")
        view.performClick()
        pump(100)
    }

    /** Every text now on screen: the top activity and the dialogs that show. */
    fun screenTexts(): List<String> = (top?.let { texts(it.window.decorView) } ?: emptyList()) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    /** Ends the app as the system would: its activities (and their scopes) and services are destroyed. */
    fun close() {
        activities.lastOrNull()?.let { runCatching { it.pause().stop() } }
        activities.reversed().forEach { runCatching { it.destroy() } }
        activities.clear()
        services.values.forEach { runCatching { it.destroy() } }
        ApiServer.stop()
    }

    companion object {
        const val STEP = 20L
    }
}

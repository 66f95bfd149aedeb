/*
 * Exercises the home screen's referral dialogs against ApiServer: the status texts derived from
 * stored ad flags and referral counts, the share panel with copy and share, the submit dialog's
 * answer for each server outcome, and the install-referrer check that submits a code on first
 * start. The helpers act on the topmost showing dialog, fill the code field, tap submit, then wait
 * until the latest toast equals the expected text. Before each submit the reply map is replaced,
 * so passing no reply clears any earlier canned answer and lets ApiServer answer normally.
 */
package com.valtavo.esgard

import android.app.Dialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.gson.JsonObject
import com.valtavo.esgard.apistub.ApiServer
import com.valtavo.esgard.ui.MainActivity
import com.valtavo.esgard.ui.fragments.HomeFragment
import com.valtavo.esgard.ui.fragments.showReferralDialog
import com.valtavo.esgard.ui.fragments.showSubmitReferralDialog
import com.valtavo.esgard.utils.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReferralTest : AppTest() {
    private fun home() = (host.top as MainActivity).supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    /**
     * Dismissed dialogs stay in the shown list, so the last one still showing is taken as the top.
     */
    private fun top(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
    private fun tap(id: Int) { top().findViewById<View>(id).performClick(); host.pump(100) }
    /**
     * Waits up to 10000 ms for the latest toast to equal msg; on failure the assertion message
     * shows the toast actually seen.
     */
    private fun toast(msg: String) = assertTrue("toast: ${ShadowToast.getTextOfLatestToast()}", host.pump(10_000) { ShadowToast.getTextOfLatestToast() == msg })
    /**
     * Reads the first clip item's text; the double bang fails the test when nothing was copied.
     */
    private fun clip() = (host.app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
    /**
     * A canned answer for one request type: the HTTP code plus the raw body.
     */
    private fun reply(body: String, code: Int = 200) = JsonObject().apply { addProperty("code", code); addProperty("body", body) }
    private fun submit(code: String, expect: String, reply: JsonObject? = null) {
        api.add("reply", JsonObject().apply { reply?.let { add("submit_referral", it) } })
        top().findViewById<EditText>(R.id.editReferralInput).setText(code)
        tap(R.id.btnSubmitReferral)
        toast(expect)
    }
    private fun status() = top().findViewById<TextView>(R.id.currentUserStatus).text.toString()

    @Test
    fun referralDialogsShareAndSubmit() {
        startToMain()
        home().binding.imgReferral.performClick()
        assertTrue(onScreen("Invite friends to turn ads off."))
        host.click(text(R.string.ok))
        // While referralMessage from the served settings is set, the status shows it verbatim; the
        // second test empties it to get the computed status.
        assertEquals("با دعوت 5 زیر مجموعه فعال، بخشی از تبلیغات و با دعوت 10 زیر مجموعه فعال، کل تبلیغات برای شما خاموش میشود.", status())
        // The counts, 4 total and 2 active, come from the data ApiServer serves.
        assertEquals("4", top().findViewById<TextView>(R.id.txtTotalReferrals).text)
        assertEquals("2", top().findViewById<TextView>(R.id.txtActiveReferrals).text)
        tap(R.id.btnOpenShare)
        val link = "https://play.google.com/store/apps/details?id=com.valtavo.esgard&referrer=1001"
        // The code is the user's referralId 1001, and the link is the store page carrying it as
        // referrer.
        assertEquals(listOf("1001", link), listOf(R.id.txtShareCode, R.id.txtShareLink).map { top().findViewById<TextView>(it).text.toString() })
        tap(R.id.btnCopyCode)
        assertEquals("1001", clip())
        tap(R.id.btnCopyLink)
        assertEquals(link, clip())
        tap(R.id.btnShare)
        assertEquals(link, host.opened.last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        top().dismiss()
        tap(R.id.btnOpenSubmitDialog)
        // Submitting an empty field yields its own toast.
        tap(R.id.btnSubmitReferral)
        toast("لطفا کد معرف را وارد کنید")
        // The user's own id, 1001, is refused with a separate message.
        submit("1001", "نمی‌توانید کد خودتان را وارد کنید")
        // 2002 succeeds: it is stored as referrer locally and on ApiServer for this uuid, the
        // submit dialog closes, and a reopened referral dialog hides the submit button.
        submit("2002", "با موفقیت ثبت شد")
        assertEquals(2002L, FileManager.getLong("referrer"))
        assertEquals(2002L, ApiServer.referrerOf[FileManager.getString("uuid")])
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.currentUserStatus) != null })
        home().showReferralDialog()
        assertEquals(View.GONE, top().findViewById<View>(R.id.btnOpenSubmitDialog).visibility)
    }

    @Test
    fun referralStatusByAdFlagsAndUnavailable() {
        startToMain()
        // With isReferralActive off, the referral button shows the unavailable message instead of
        // the status dialog.
        FileManager.set("isReferralActive", false)
        home().binding.imgReferral.performClick()
        assertTrue(onScreen(text(R.string.remove_ads_unavailable)))
        top().dismiss()
        FileManager.set("isReferralActive", true)
        FileManager.set("referralMessage", "")
        FileManager.set("isSplashAd", false)
        FileManager.set("isBcAd", false)
        home().binding.imgReferral.performClick()
        // With both ad flags off and an empty referralMessage, the status is the fixed text for
        // that case.
        assertEquals("وضعیت شما: بدون تبلیغات (کامل)", status())
        // Worked cases for the partial status: splash ads on with 2 active referrals must ask for
        // 8, and bc ads on with 12 active must ask for 1.
        for ((flags, needed) in listOf(Triple(true, false, 2) to 8, Triple(false, true, 12) to 1)) {
            FileManager.set("isSplashAd", flags.first); FileManager.set("isBcAd", flags.second); FileManager.set("activeReferrals", flags.third)
            home().showReferralDialog()
            assertTrue(status(), status().startsWith("وضعیت شما: بخشی از تبلیغات غیرفعال است. با دعوت $needed نفر"))
        }
        // A referralId of 0 counts as unknown, so opening the share panel gives a toast instead of
        // the panel.
        FileManager.set("referralId", 0L)
        home().showReferralDialog()
        tap(R.id.btnOpenShare)
        toast("کد معرف نامشخص است")
    }

    @Test
    fun submitOutcomesAndErrors() {
        startToMain()
        // The submit dialog is opened directly with 1001, the id the referral dialog showed.
        home().showSubmitReferralDialog(1001)
        // ApiServer answers 9999 with its invalid-code reply.
        submit("9999", "کد وارد شده نامعتبر است.")
        // Canned outcomes: a non-success status with an empty message gets a fixed fallback, a
        // non-empty message is shown verbatim, HTTP 500 puts the code in the toast, and a body
        // that is not JSON gets its own text.
        submit("2002", "خطای نامشخص از سمت سرور.", reply("""{"status":"blocked","message":""}"""))
        submit("2002", "Not now", reply("""{"status":"invalid","message":"Not now"}"""))
        submit("2002", "خطای سرور (کد: 500)", reply("down", 500))
        submit("2002", "پاسخ نامعتبر از سرور", reply("<html>"))
        // After each failure the submit button is enabled again, so the user can try another code.
        assertTrue(top().findViewById<View>(R.id.btnSubmitReferral).isEnabled)
        submit("2002", "با موفقیت ثبت شد")
        home().showSubmitReferralDialog(1001)
        // Once 2002 is stored, another code is refused and the stored referrer stays 2002, as
        // checked at the end.
        submit("2003", "شما قبلاً کد معرف شخص دیگری را ثبت کرده‌اید.")
        // With ApiServer stopped the request fails at the connection, which has its own toast.
        ApiServer.stop()
        submit("2003", "خطای ارتباط با سرور")
        assertEquals(2002L, FileManager.getLong("referrer"))
    }

    @Test
    fun installReferrerSubmitsSilently() {
        // referrer is a var that the bound service reads on each call, so reassigning it changes
        // the next answer.
        var referrer = "utm_medium=invite&referrer=2002"
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(host.app.packageManager)
        // The store package, its service and its intent filter are registered so that the
        // install-referrer client can bind to the service given below.
        pm.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 90_000_000 })
        pm.addServiceIfNotPresent(store)
        pm.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(host.app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            // Each call returns a new bundle whose install_referrer is the current referrer
            // string.
            override fun c(b: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
        startToMain()
        // On first start the referrer=2002 parameter is submitted without any dialog and confirmed
        // by a toast.
        toast("شما با موفقیت زیرمجموعه شدید!")
        assertEquals(2002L, FileManager.getLong("referrer"))
        assertEquals(2002L, ApiServer.referrerOf[FileManager.getString("uuid")])
        // a campaign referrer is no code
        FileManager.set("hasCheckedReferrer", false)
        FileManager.set("referrer", 0L)
        referrer = "utm_source=ads&utm_campaign=2003"
        // Counting from here isolates the requests made by this second check.
        val sent = ApiServer.requests.size
        home().checkInstallReferrer()
        assertTrue(host.pump(3000) { FileManager.getBoolean("hasCheckedReferrer") })
        // Extra time after the flag is set lets a late submit appear before the check that none
        // was sent.
        host.pump(500)
        assertFalse(ApiServer.requests.drop(sent).any { it.startsWith("submit_referral") })
    }
}

/*
 * Runs the home screen's referral flow. A button handler checks stored flags and leads to a stats
 * dialog. That dialog opens either a share dialog for the user's own code or a submit dialog for
 * another person's code. Submission runs as a coroutine that sends a GET request carrying device
 * and app identifiers plus the entered code, then switches to the main thread to restore the
 * button and turn the returned status into a toast. A silent variant sends the same request for a
 * code obtained elsewhere. Values in FileManager such as referralId and referrer are shared across
 * the dialogs, and referrer is written only on success.
 */
package com.valtavo.esgard.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope

import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.databinding.DialogReferralBinding
import com.valtavo.esgard.databinding.DialogShareReferralBinding
import com.valtavo.esgard.databinding.DialogSubmitReferralBinding
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.util.FirebaseToken
import com.valtavo.esgard.utils.FileManager

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Entry point for the referral button. It logs the click, then picks a path from stored flags: an
 * unavailable notice when referral is off, a stored note shown before the stats dialog, or the
 * stats dialog directly.
 */
fun HomeFragment.handleReferralButtonClick() {
    val isActive = FileManager.getBoolean("isReferralActive", false)

    AngApplication.analytics.logEvent("referral_clicked", null)

    // isReferralActive defaults to false, so a device with no stored flag sees only the
    // unavailable notice, and both of its buttons just dismiss it.
    if (!isActive) {
        CustomDialogHelper.customDialog(
            getString(com.valtavo.esgard.R.string.remove_ads_title),
            getString(com.valtavo.esgard.R.string.remove_ads_unavailable),
            getString(com.valtavo.esgard.R.string.ok),
            getString(com.valtavo.esgard.R.string.close),
            { _, dialog -> dialog.dismiss() },
            { _, dialog -> dialog.dismiss() },
            requireContext(),
            false,
            false
        )
    } else {
        // Defaults to empty, so when no note is stored the flow skips straight to the stats
        // dialog.
        val note = FileManager.getString("referralMessage", "")!!
        if (note.isNotEmpty()) {
            CustomDialogHelper.customDialog(
                "حذف تبلیغات",
                note,
                getString(com.valtavo.esgard.R.string.ok),
                getString(com.valtavo.esgard.R.string.close),
                { _, dialog ->
                    dialog.dismiss()
                    // The note dialog is dismissed before the stats dialog opens, so the two are
                    // not stacked. Only the positive button leads on.
                    showReferralDialog()
                },
                { _, dialog -> dialog.dismiss() },
                requireContext(),
                false,
                false
            )
        } else {
            showReferralDialog()
        }
    }
}

/**
 * Builds the stats dialog from stored counters and flags. Every value has a zero or false default,
 * so missing data shows zero counts and the full no-ads status.
 */
fun HomeFragment.showReferralDialog() {
    val context = requireContext()
    val referralBinding = DialogReferralBinding.inflate(layoutInflater)

    val referralDialog = AlertDialog.Builder(context)
        .setView(referralBinding.root)
        .create()
    referralDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    val myReferralId = FileManager.getLong("referralId", 0)
    // Any stored referrer above zero counts as already submitted. submitReferralToServer writes it
    // on success, which hides the submit button the next time this dialog is built.
    val hasSubmittedReferrer = FileManager.getLong("referrer", 0) > 0

    val totalReferrals = FileManager.getInt("totalReferrals", 0)
    val activeReferrals = FileManager.getInt("activeReferrals", 0)
    val limitSp = FileManager.getInt("referralLimitSp", 0)
    val limitBc = FileManager.getInt("referralLimitBc", 0)

    val isSplashAd = FileManager.getBoolean("isSplashAd", false)
    val isBcAd = FileManager.getBoolean("isBcAd", false)

    // The status text is chosen from the two ad flags: neither set, both set, or exactly one set.
    // The both-set case shows two thresholds: limitBc turns off part of the ads and limitSp turns
    // off all of them.
    if (!isSplashAd && !isBcAd) {
        referralBinding.currentUserStatus.text = HtmlCompat.fromHtml(
            "وضعیت شما: بدون تبلیغات (کامل)",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    } else if (isSplashAd && isBcAd) {

        referralBinding.currentUserStatus.text = HtmlCompat.fromHtml(
            "با دعوت <b><font color='#FFC107'>$limitBc</font></b> زیر مجموعه فعال، بخشی از تبلیغات و با دعوت <b><font color='#FFC107'>$limitSp</font></b> زیر مجموعه فعال، کل تبلیغات برای شما خاموش میشود.",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )


    } else {
        // With exactly one ad type still on, this counts the active referrals still needed to
        // reach the larger limit. Example: limitSp 5, limitBc 3 and 2 active give 5 - 2 = 3. Once
        // active reaches 5 or more, 1 is shown instead of zero or a negative.
        val maxLimit = Math.max(limitSp, limitBc)
        val warningNeeded = if (maxLimit > activeReferrals) maxLimit - activeReferrals else 1
        referralBinding.currentUserStatus.text = HtmlCompat.fromHtml(
            "وضعیت شما: بخشی از تبلیغات غیرفعال است. با دعوت <b><font color='#FFC107'>$warningNeeded</font></b> نفر فعال دیگر، تبلیغات به طور کامل برای شما خاموش میشود.",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    referralBinding.txtTotalReferrals.text = totalReferrals.toString()
    referralBinding.txtActiveReferrals.text = activeReferrals.toString()
    // Hidden once a referrer is stored, so this dialog offers submission only while none is
    // recorded.
    referralBinding.btnOpenSubmitDialog.visibility = if (hasSubmittedReferrer) View.GONE else View.VISIBLE

    // Shared by the id text and the share button. A referralId of zero or less, including the
    // default when none is stored, shows a toast instead of the share dialog.
    val openShareDialog = {
        if (myReferralId > 0) {
            showShareReferralDialog(myReferralId = myReferralId)
        } else {
            Toast.makeText(context, "کد معرف نامشخص است", Toast.LENGTH_SHORT).show()
        }
    }

    referralBinding.txtMyReferralId.setOnClickListener { openShareDialog() }
    referralBinding.btnOpenShare.setOnClickListener { openShareDialog() }

    // Passes this dialog as the parent, so a successful submission closes it together with the
    // submit dialog.
    referralBinding.btnOpenSubmitDialog.setOnClickListener {
        showSubmitReferralDialog(myReferralId = myReferralId, parentDialog = referralDialog)
    }

    referralDialog.show()
    // Registered with CustomDialogHelper after showing, as is each dialog built in these
    // functions.
    CustomDialogHelper.trackDialog(referralDialog)
}

/**
 * Shows the user's own code and a Play Store details link for this package, with the code as the
 * referrer query parameter. The code and the link can each be copied from a card or a button, and
 * the link can be shared.
 */
fun HomeFragment.showShareReferralDialog(myReferralId: Long) {
    val context = requireContext()
    val shareBinding = DialogShareReferralBinding.inflate(layoutInflater)

    val shareDialog = AlertDialog.Builder(context)
        .setView(shareBinding.root)
        .create()
    shareDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    // Example: id 42 makes the link end in &referrer=42.
    val generatedReferralLink = "https://play.google.com/store/apps/details?id=${context.packageName}&referrer=$myReferralId"

    shareBinding.txtShareCode.text = myReferralId.toString()
    shareBinding.txtShareLink.text = generatedReferralLink

    // Each copy replaces the primary clip with plain text, logs its own analytics event and
    // confirms with a toast.
    val doCopyCode = {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Referral Code", myReferralId.toString()))
        AngApplication.analytics.logEvent("referral_code_copied", null)
        Toast.makeText(context, "کد معرف کپی شد", Toast.LENGTH_SHORT).show()
    }

    val doCopyLink = {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Referral Link", generatedReferralLink))
        AngApplication.analytics.logEvent("referral_link_copied", null)
        Toast.makeText(context, "لینک دعوت کپی شد", Toast.LENGTH_SHORT).show()
    }

    shareBinding.cardShareCode.setOnClickListener { doCopyCode() }
    shareBinding.btnCopyCode.setOnClickListener { doCopyCode() }

    shareBinding.cardShareLink.setOnClickListener { doCopyLink() }
    shareBinding.btnCopyLink.setOnClickListener { doCopyLink() }

    shareBinding.btnShare.setOnClickListener {
        shareText(generatedReferralLink)
        AngApplication.analytics.logEvent("referral_link_share", null)
    }

    shareDialog.show()
    CustomDialogHelper.trackDialog(shareDialog)
}

/**
 * Asks for a referrer code and submits it. autoSubmitCode fills the field and presses the button
 * after the dialog appears, so a prefilled code passes the same checks as a typed one.
 */
fun HomeFragment.showSubmitReferralDialog(
    myReferralId: Long,
    parentDialog: AlertDialog? = null,
    autoSubmitCode: String? = null
) {
    val context = requireContext()
    val submitBinding = DialogSubmitReferralBinding.inflate(layoutInflater)

    val submitDialog = AlertDialog.Builder(context)
        .setView(submitBinding.root)
        .create()
    submitDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    submitBinding.btnSubmitReferral.setOnClickListener {
        val referralIdInput = submitBinding.editReferralInput.text.toString().trim()

        // Trimmed input that is empty or equal to the user's own id stops here with a toast,
        // before analytics or any network call. Example: with own id 42, the input " 42 " is
        // rejected after trimming.
        if (referralIdInput.isEmpty()) {
            Toast.makeText(context, "لطفا کد معرف را وارد کنید", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        if (referralIdInput == myReferralId.toString()) {
            Toast.makeText(context, "نمی‌توانید کد خودتان را وارد کنید", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }

        AngApplication.analytics.logEvent("submit_referral", null)

        // The button is disabled and the dialog made non-cancelable during the call, so a second
        // request cannot start and the dialog cannot be dismissed mid-request.
        // submitReferralToServer restores both when the request completes or throws.
        submitBinding.btnSubmitReferral.isEnabled = false
        submitBinding.btnSubmitReferral.text = "در حال ارتباط..."
        submitDialog.setCancelable(false)

        // Launched in the view lifecycle scope, so the coroutine is cancelled when the fragment's
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            submitReferralToServer(referralIdInput, submitDialog, submitBinding.btnSubmitReferral, parentDialog)
        }
    }

    submitDialog.show()
    CustomDialogHelper.trackDialog(submitDialog)

    // The text is set after show. postDelayed waits 500 ms and clicks only if the dialog is still
    // showing, so a dialog closed within that window submits nothing.
    if (!autoSubmitCode.isNullOrEmpty()) {
        submitBinding.editReferralInput.setText(autoSubmitCode)
        submitBinding.btnSubmitReferral.postDelayed({
            if (submitDialog.isShowing) {
                submitBinding.btnSubmitReferral.performClick()
            }
        }, 500)
    }
}

/**
 * Runs the request on the IO dispatcher and switches to Main for all view and toast work. The
 * outer try covers building and executing the request, while the inner try covers reading the
 * reply, so network errors and bad replies get different toasts.
 */
suspend fun HomeFragment.submitReferralToServer(
    referralIdInput: String,
    currentDialog: AlertDialog,
    btnSubmit: Button,
    parentDialog: AlertDialog?
) = withContext(Dispatchers.IO) {
    try {
        // The serial header comes from field e of the JSON returned by FirebaseToken.cAh. If that
        // field is missing, getString throws and the outer catch reports a connection error.
        val serial = JSONObject(FirebaseToken.cAh(mainActivity!!)).getString("e")
        val uuid = FileManager.getString("uuid", "")
        val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        val apiUrl = FileManager.getString("meme_url", "")
        val packageNameSelf = requireContext().packageName

        // The endpoint is the stored meme_url with /sub appended, and the code travels in the
        // referral-id header of a GET rather than in a body. Finger-Print carries only the first
        // ten characters of the hex signature digest, or the text "null" when getAppSignature
        // falls back.
        val request = Request.Builder()
            .url("$apiUrl/sub")
            .addHeader("Connection", "close")
            .addHeader("User-agent", "esgard/5.1")
            .addHeader("Package-Name", packageNameSelf)
            .addHeader("Device-ID", uuid!!)
            .addHeader("Finger-Print", getAppSignature(mainActivity!!).take(10))
            .addHeader("Android-Api", Build.VERSION.SDK_INT.toString())
            .addHeader("android", androidId!!)
            .addHeader("Type", "submit_referral")
            .addHeader("App-Version", "5.1")
            .addHeader("serial", serial!!)
            .addHeader("referral-id", referralIdInput)
            .get()
            .build()

        // A new client is built per call, with 15-second connect and read limits. execute blocks,
        // which is why this runs on IO.
        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
        val response = client.newCall(request).execute()
        // A missing body becomes an empty string, which fails JSON parsing and reaches the inner
        // catch.
        val responseBody = response.body?.string().orEmpty()

        // The button and cancelability are restored before parsing, so they come back even when
        // the reply cannot be read.
        withContext(Dispatchers.Main) {
            btnSubmit.isEnabled = true
            btnSubmit.text = "ثبت و تایید"
            currentDialog.setCancelable(true)

            try {
                val json = JSONObject(responseBody)
                val status = json.optString("status")
                val message = json.optString("message")

                // Each status maps to a toast, using the server's message when present and a fixed
                // text when it is empty. Only success stores the referrer and closes both dialogs;
                // every other status leaves the dialog open for another try.
                when (status) {
                    "success" -> {
                        val successMsg = if(message.isEmpty()) "با موفقیت ثبت شد" else message
                        Toast.makeText(requireContext(), successMsg, Toast.LENGTH_SHORT).show()
                        // Stored as a long, and later stats dialogs read it to hide the submit
                        // button.
                        FileManager.set("referrer", referralIdInput.toLong())

                        currentDialog.dismiss()
                        parentDialog?.dismiss()
                    }
                    "duplicate" -> {
                        val dupMsg = if(message.isEmpty()) "شما قبلاً کد معرف شخص دیگری را ثبت کرده‌اید." else message
                        Toast.makeText(requireContext(), dupMsg, Toast.LENGTH_LONG).show()
                    }
                    "invalid" -> {
                        val invMsg = if(message.isEmpty()) "کد وارد شده نامعتبر است." else message
                        Toast.makeText(requireContext(), invMsg, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        val errorMsg = if(message.isEmpty()) "خطای نامشخص از سمت سرور." else message
                        Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                // Any exception while handling the reply lands here. A successful HTTP status
                // means the body could not be used; otherwise the HTTP code is shown. Example: a
                // 500 reply with an HTML page shows code 500.
                if (response.isSuccessful) {
                    Toast.makeText(requireContext(), "پاسخ نامعتبر از سرور", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "خطای سرور (کد: ${response.code})", Toast.LENGTH_SHORT).show()
                }
            }
        }

    } catch (e: Exception) {
        // Failures before a reply, such as timeouts, missing stored values or a missing serial
        // field, restore the button and show a generic connection toast.
        withContext(Dispatchers.Main) {
            btnSubmit.isEnabled = true
            btnSubmit.text = "ثبت و تایید"
            currentDialog.setCancelable(true)
            Toast.makeText(requireContext(), "خطای ارتباط با سرور", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Submits a code obtained without the dialog, skipping it when it equals the user's own id.
 * referralId defaults to 0, so the code "0" is also skipped when no id is stored.
 */
fun HomeFragment.processSilentReferral(extractedCode: String) {
    val myId = FileManager.getLong("referralId", 0L)
    // Ignore the user's own referral code
    if (extractedCode == myId.toString()) return

    viewLifecycleOwner.lifecycleScope.launch {
        submitReferralSilentlyToServer(extractedCode)
    }
}

/**
 * Hashes the first signing certificate reported for this package with SHA and returns it as
 * uppercase hex. The loop returns on its first entry; no signatures, or any exception, give the
 * text "null".
 */
fun HomeFragment.getAppSignature(context: Context): String {
    return try {
        val packageName = context.packageName
        val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val signatures = packageInfo.signatures
        if (signatures != null) {
            for (signature in signatures) {
                val messageDigest = MessageDigest.getInstance("SHA")
                messageDigest.update(signature.toByteArray())
                return bytesToHex(messageDigest.digest())
            }
        }
        "null"
    } catch (e: Exception) {
        Log.e("MainActivity", "Error getting app signature", e)
        "null"
    }
}

/**
 * Writes two uppercase hex digits per byte, keeping any leading zero. Example: bytes 0x0A and -1
 * give "0AFF", because %X on a negative Byte adds 256.
 */
fun bytesToHex(bytes: ByteArray): String {
    val hexString = StringBuilder()
    for (byte in bytes) {
        val hex = String.format("%02X", byte)
        hexString.append(hex)
    }
    return hexString.toString()
}
/**
 * Sends the same request as submitReferralToServer, but has no dialog or button to restore. Only
 * success, duplicate and invalid produce a toast; other statuses and all exceptions are ignored.
 */
suspend fun HomeFragment.submitReferralSilentlyToServer(
    referralIdInput: String
) = withContext(Dispatchers.IO) {
    try {
        val serial = JSONObject(FirebaseToken.cAh(mainActivity!!)).getString("e")
        val uuid = FileManager.getString("uuid", "")
        val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        val apiUrl = FileManager.getString("meme_url", "")
        val packageNameSelf = requireContext().packageName

        val request = Request.Builder()
            .url("$apiUrl/sub")
            .addHeader("Connection", "close")
            .addHeader("User-agent", "esgard/5.1")
            .addHeader("Package-Name", packageNameSelf)
            .addHeader("Device-ID", uuid!!)
            .addHeader("Finger-Print", getAppSignature(mainActivity!!).take(10))
            .addHeader("Android-Api", Build.VERSION.SDK_INT.toString())
            .addHeader("android", androidId!!)
            .addHeader("Type", "submit_referral")
            .addHeader("App-Version", "5.1")
            .addHeader("serial", serial!!)
            .addHeader("referral-id", referralIdInput)
            .get()
            .build()

        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string().orEmpty()

        withContext(Dispatchers.Main) {
            try {
                val json = JSONObject(responseBody)
                val status = json.optString("status")
                val message = json.optString("message")

                when (status) {
                    "success" -> {
                        val successMsg = if(message.isEmpty()) "شما با موفقیت زیرمجموعه شدید!" else message
                        Toast.makeText(requireContext(), successMsg, Toast.LENGTH_LONG).show()
                        // Storing the referrer here also hides the submit button in later stats
                        // dialogs.
                        FileManager.set("referrer", referralIdInput.toLong())
                    }
                    "duplicate" -> {
                        val dupMsg = if(message.isEmpty()) "شما قبلاً کد معرف شخص دیگری را ثبت کرده‌اید." else message
                        Toast.makeText(requireContext(), dupMsg, Toast.LENGTH_LONG).show()
                    }
                    "invalid" -> {
                        val invMsg = if(message.isEmpty()) "کد معرف لینک نامعتبر است." else message
                        Toast.makeText(requireContext(), invMsg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Silent fail
            }
        }
    } catch (e: Exception) {
        // Silent fail
    }
}

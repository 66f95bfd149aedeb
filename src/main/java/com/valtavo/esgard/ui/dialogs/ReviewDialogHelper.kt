package com.valtavo.esgard.ui.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.utils.FileManager

object ReviewDialogHelper {
    private const val KEY_OPEN_COUNT = "open_count"
    private const val KEY_REVIEW_DONE = "review_done"
    /**
     * With 5, the dialog appears on opens 5, 10, 15 and so on; opens 1 to 4 only raise the count.
     */
    private const val SHOW_INTERVAL = 5 // Show dialog every 5th time

    /**
     * Only "Yes" sets the review flag, so after "No" or cancelling, the dialog returns five opens
     * later.
     */
    fun showReviewDialogIfNeeded(context: Context) {
        // Contexts that are not an AppCompatActivity return here, before the count is read, so
        // those calls never count as opens.
        val activity = context as? AppCompatActivity ?: return
        // A finishing or destroyed activity cannot host a dialog; such calls also leave the stored
        // count unchanged.
        if (activity.isFinishing || activity.isDestroyed) return

        // Get current open count
        var openCount = FileManager.getInt(KEY_OPEN_COUNT)
        // Increment open count
        openCount++

        // Get review done flag
        val reviewDone = FileManager.getBoolean(KEY_REVIEW_DONE, false)
        // Save count immediately
        FileManager.set(KEY_OPEN_COUNT, openCount)

        // Show dialog on every 5th, 10th, 15th ... time if not yet done
        if (openCount % SHOW_INTERVAL != 0 || reviewDone) return

        // Show dialog
        CustomDialogHelper.customDialog(
            title = activity.getString(R.string.feedback),
            message = activity.getString(R.string.feedback_desc),
            btnGoodText = activity.getString(R.string.yes),
            btnBadText = activity.getString(R.string.no),
            btnGoodListener = { _, dialog ->
                // User clicked "Yes"
                FileManager.set(KEY_REVIEW_DONE, true) // Set review done so we don't show again
                dialog.dismiss()
                AngApplication.analytics.logEvent("review_button_yes", null)

                // Open Play Store
                openPlayStore(activity)
            },
            btnBadListener = { _, dialog ->
                // User clicked "No"
                AngApplication.analytics.logEvent("review_button_no", null)
                dialog.dismiss()
            },
            context = activity,
            showBtnBad = true,
            isCancelable = false
        )
    }

    // Open Google Play Store for feedback
    private fun openPlayStore(context: Context) {
        val appId = context.packageName
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Restricts the intent to the Play Store app; if it is absent, startActivity throws and
        // the web URL is tried instead.
        intent.setPackage("com.android.vending")
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Fallback to browser if Play Store not installed
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appId")
            )
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(browserIntent)
        }
    }
}

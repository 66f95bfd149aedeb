package com.valtavo.esgard.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.valtavo.esgard.R
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper

/**
 * Language menu: lists R.array.language_select (codes in R.array.language_select_value), stores the
 * choice under KEY, which BaseActivity applies, and restarts the app so it comes back in it.
 */
class LocaleHandler(private val context: Context) {
    companion object {
        const val KEY = "language"
    }

    fun showLanguageSelectionDialog(activity: Activity) {
        val names = context.resources.getStringArray(R.array.language_select)
        val codes = context.resources.getStringArray(R.array.language_select_value)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.change_language)
            .setSingleChoiceItems(names, codes.indexOf(FileManager.getString(KEY, ""))) { d, which ->
                d.dismiss()
                if (codes[which] == FileManager.getString(KEY, "")) return@setSingleChoiceItems
                FileManager.set(KEY, codes[which])
                // Restarts from the launcher activity on a fresh task, as the app's other restarts do.
                val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent?.putExtra("restart", true)
                activity.startActivity(intent)
                activity.finish()
            }
            .create()
        dialog.show()
        CustomDialogHelper.trackDialog(dialog)
    }
}

/*
 * Wraps one reusable, non-cancelable progress dialog tied to a single context. The first show()
 * builds the dialog and its layout. Later calls reuse it, replacing the title and resetting the
 * bar and percentage to zero. updateProgress writes a percentage only while the dialog is showing
 * with its bar visible, and dismiss closes it unless the activity is already finishing.
 */
package com.valtavo.esgard.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.valtavo.esgard.R

class CustomProgressDialog(private val context: Context) {
    /**
     * Stays null until the first show(). After that it is kept and reused, and nothing in this
     * class sets it back to null.
     */
    var dialog: Dialog? = null

    fun show(title: String, showProgressBar: Boolean = false) {
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            return
        }

        // The bar and the percentage text share one visibility, so updateProgress does nothing
        // when showProgressBar was false.
        val visibility = if (showProgressBar) View.VISIBLE else View.GONE

        if (dialog == null) {
            dialog = Dialog(context).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
            }
            val view = LayoutInflater.from(context).inflate(R.layout.custom_progress, null)
            dialog?.setContentView(view)

            view.findViewById<TextView>(R.id.tvTitle).text = title
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = visibility
            view.findViewById<TextView>(R.id.tvPercentage).visibility = visibility

            // Uses 85% of the screen width. For example, 1080 px gives 918 px.
            val width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
            dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.setCancelable(false)

            if (context is LifecycleOwner) {
                context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // dismiss() skips a finishing activity, so the dialog is closed directly.
                        dialog?.dismiss()
                    }
                })
            }
        } else {
            // On reuse the views are looked up on the dialog itself, and the previous run's
            // progress is cleared back to 0%.
            dialog?.findViewById<TextView>(R.id.tvTitle)?.text = title
            val progressBar = dialog?.findViewById<ProgressBar>(R.id.progressBar)
            val tvPercentage = dialog?.findViewById<TextView>(R.id.tvPercentage)

            progressBar?.progress = 0
            tvPercentage?.text = "0%"
            progressBar?.visibility = visibility
            tvPercentage?.visibility = visibility
        }

        // The dialog is shown only for a live Activity context. Any other context builds or
        // updates the dialog without showing it.
        if (context is Activity && !context.isFinishing && !context.isDestroyed) {
            dialog?.show()
        }
    }

    fun dismiss() {
        try {
            // Skipped on a finishing or destroyed activity. The lifecycle observer covers that
            // case when the context has a lifecycle.
            if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                return
            }
            dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateProgress(current: Int, total: Int) {
        val currentDialog = dialog ?: return
        val progressBar = currentDialog.findViewById<ProgressBar>(R.id.progressBar)
        // Ignored unless the dialog is showing, total is positive, which also avoids dividing by
        // zero, and the bar is visible.
        if (!currentDialog.isShowing || total <= 0 || progressBar == null || progressBar.visibility != View.VISIBLE) return

        val tvPercentage = currentDialog.findViewById<TextView>(R.id.tvPercentage)
        // Truncates toward zero. For example, current 3 of total 8 gives 37.5, which is shown as
        // 37%.
        val percent = ((current.toFloat() / total) * 100).toInt()

        progressBar.progress = percent
        tvPercentage?.text = "$percent%"
    }
}

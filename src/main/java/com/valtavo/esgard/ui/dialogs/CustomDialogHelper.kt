/*
 * Builds and shows the app's custom two-button alert dialogs and keeps weak references to them so
 * they can all be closed at once. customDialog inflates the layout, wires both buttons to caller
 * lambdas that receive the dialog, shows it and registers it. Its dismiss listener and
 * dismissAllDialogs both prune that list, and trackDialog lets dialogs built elsewhere join it.
 * The weak references mean the list never keeps a dialog alive.
 */
package com.valtavo.esgard.ui.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.valtavo.esgard.R

import java.lang.ref.WeakReference

object CustomDialogHelper {

    fun customDialog(
        title: String,
        message: String,
        btnGoodText: String = "Update",
        btnBadText: String = "Later",
        btnGoodListener: (View, AlertDialog) -> Unit = {_,_ -> },
        btnBadListener: (View, AlertDialog) -> Unit = {_,_ -> },
        context: Context,
        showBtnBad: Boolean = true,
        isCancelable: Boolean = false
    ) : AlertDialog? {
        // Returns null instead of showing on a finishing or destroyed activity, so callers must
        // handle a null result.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            return null
        }

        val selfDialog = AlertDialog.Builder(context)
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null)
        selfDialog.setView(view)
        val tvTitle: TextView = view.findViewById(R.id.titleTextView)
        val tvMsg: TextView = view.findViewById(R.id.messageTextView)
        tvTitle.text = title
        tvMsg.text = message
        if (message.isEmpty()) tvMsg.visibility = View.GONE
        val btnGood: TextView = view.findViewById(R.id.btnGood)
        val btnBad: TextView = view.findViewById(R.id.btnBad)
        btnGood.text = btnGoodText
        btnBad.text = btnBadText
        // The dialog is created before the listeners are attached so each click can pass it to the
        // caller's lambda, for example to dismiss it.
        val dialog = selfDialog.create()
        btnGood.setOnClickListener { v ->
            btnGoodListener.invoke(v, dialog)
        }
        btnBad.setOnClickListener { v ->
            btnBadListener.invoke(v, dialog)
        }
        if (!showBtnBad) {
            btnBad.visibility = View.GONE
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(isCancelable)
        dialog.show()

        // Applied after show(). For example, a 1080 px wide screen gives an 864 px dialog, and the
        // height follows the content.
        dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.80).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)

        activeDialogs.add(WeakReference(dialog))

        dialog.setOnDismissListener {
            // Drops this dialog together with any references that garbage collection has already
            // cleared.
            activeDialogs.removeAll { it.get() == null || it.get() == dialog }
        }

        // When the context has a lifecycle, a dialog that is still showing is closed on ON_DESTROY
        // so it does not outlive its activity.
        if (context is LifecycleOwner) {
            context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            })
        }

        return dialog
    }

    private val activeDialogs = mutableListOf<WeakReference<AlertDialog>>()

    fun dismissAllDialogs() {
        val iterator = activeDialogs.iterator()
        while (iterator.hasNext()) {
            val dialogRef = iterator.next()
            dialogRef.get()?.let { dialog ->
                if (dialog.isShowing) {
                    try {
                        dialog.dismiss()
                    } catch (e: Exception) {
                    }
                }
            }
            // Every entry is removed, whether or not its dialog was still showing or still
            // reachable.
            iterator.remove()
        }
    }

    fun trackDialog(dialog: AlertDialog) {
        // Prunes cleared references first. Tracking the same dialog twice keeps two entries.
        activeDialogs.removeAll { it.get() == null }
        activeDialogs.add(WeakReference(dialog))
    }
}

/*
 * Callback object whose invocation dismisses the given AlertDialog and ignores the passed View.
 */
package com.valtavo.esgard.ui.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog

private object ConnectionErrorDialogDismiss : (View, AlertDialog) -> Unit {
    override fun invoke(v: View, dialog: AlertDialog) {
        dialog.dismiss()
    }
}

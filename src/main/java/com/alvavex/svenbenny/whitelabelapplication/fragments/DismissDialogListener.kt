/*
 * Closes the given dialog on any click; the category dialog uses it for its cancel button.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.view.View

internal class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

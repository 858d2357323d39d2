/*
 * Cancels the pending Dexter request whenever the rationale dialog is dismissed, by any means; a
 * null token does nothing.
 */
package com.draletec.totescan

import android.content.DialogInterface

import com.karumi.dexter.PermissionToken

class ValidatePermissionsCancelDismissListener(private var token: PermissionToken?) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        token?.cancelPermissionRequest()
    }
}

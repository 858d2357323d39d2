/*
 * Closes the rationale dialog on Cancel and cancels the pending Dexter request; with a null token
 * it only closes the dialog.
 */
package com.draletec.totescan

import android.content.DialogInterface

import com.karumi.dexter.PermissionToken

class ValidatePermissionsCancelClickListener(private var token: PermissionToken?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        token?.cancelPermissionRequest()
    }
}

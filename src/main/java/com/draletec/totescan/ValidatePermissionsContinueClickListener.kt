/*
 * Closes the rationale dialog on OK and tells Dexter to go on with the request; with a null token
 * it only closes the dialog.
 */
package com.draletec.totescan

import android.content.DialogInterface

import com.karumi.dexter.PermissionToken

class ValidatePermissionsContinueClickListener(private var token: PermissionToken?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        token?.continuePermissionRequest()
    }
}

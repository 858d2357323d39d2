/*
 * A stateless singleton listener that only closes the dialog it is attached to.
 */
package com.draletec.totescan

import android.content.DialogInterface

object ValidatePermissionsDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

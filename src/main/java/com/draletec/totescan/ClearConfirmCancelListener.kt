/*
 * Cancelling the clear-confirm dialog runs no action at all.
 */
package com.draletec.totescan

import android.content.DialogInterface

class ClearConfirmCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // do nothing
    }
}

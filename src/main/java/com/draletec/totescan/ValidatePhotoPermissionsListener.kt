/*
 * Handles the outcome of the Dexter multi-permission request made before ItemEditAddActivity takes
 * a photo. If every requested permission is granted, it calls the activity's launchCamera.
 * Otherwise it shows a dialog that can open this app's system settings page, where the user can
 * grant the permissions. When Dexter asks for a rationale first, a second dialog explains the need
 * and resolves the PermissionToken either way.
 */
package com.draletec.totescan

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS

import androidx.appcompat.app.AlertDialog

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class ValidatePhotoPermissionsListener internal constructor (private val activity: ItemEditAddActivity) : MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        // A single denied permission is enough to take the settings branch, even if the others
        // were granted.
        if (report.areAllPermissionsGranted()) {
            this.activity.launchCamera()
        } else {
            AlertDialog.Builder(activity).setTitle(R.string.storage_permission_rationale_title)
                .setMessage(R.string.storage_permition_required_open_settings_message)
                .setNegativeButton(
                    android.R.string.cancel,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                .setPositiveButton(
                    R.string.settings,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        val intent = Intent()
                        intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                        // A "package" URI naming this app makes Settings open this app's own
                        // details page rather than a general list.
                        val uri = Uri.fromParts("package", activity.packageName, null)
                        intent.data = uri
                        activity.startActivity(intent)
                    })
                .setOnDismissListener(DialogInterface.OnDismissListener { })
                .show()
        }
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) {
        // Both buttons act on the token, so Dexter does not stay waiting on this request: OK
        // resumes the system prompt and Cancel abandons it.
        AlertDialog.Builder(activity).setTitle(R.string.storage_permission_rationale_title)
            .setMessage(R.string.storage_permition_rationale_message)
            .setNegativeButton(
                android.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    token?.cancelPermissionRequest()
                })
            .setPositiveButton(
                android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    token?.continuePermissionRequest()
                })
            .setOnDismissListener(DialogInterface.OnDismissListener {
            }
            ).show()
    }
}

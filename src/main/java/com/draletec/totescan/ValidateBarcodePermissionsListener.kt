/*
 * Reacts to Dexter's permission checks before the barcode scanner opens from ItemEditAddActivity.
 * When Dexter asks for a rationale, a dialog hands the PermissionToken to the ValidatePermissions
 * listeners, which continue the request on OK and cancel it on Cancel or dismissal. Once every
 * permission is granted and an internet connection exists, CameraXLivePreviewActivity is started
 * for a result unless mInAmazonScan is set. Any denial instead opens a dialog that leads to this
 * app's system settings page.
 */
package com.draletec.totescan

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class ValidateBarcodePermissionsListener(private val activity: ItemEditAddActivity) :
    MultiplePermissionsListener {
    override fun onPermissionRationaleShouldBeShown(
        permissions: List<PermissionRequest>?,
        token: PermissionToken?
    ) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.storage_permission_rationale_title)
            .setMessage(R.string.storage_permition_rationale_message)
            .setNegativeButton(
                android.R.string.cancel,
                ValidatePermissionsCancelClickListener(
                    token
                )
            )
            .setPositiveButton(
                android.R.string.ok,
                ValidatePermissionsContinueClickListener(
                    token
                )
            )
            .setOnDismissListener(ValidatePermissionsCancelDismissListener(token))
            .show()
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // report is asserted non-null, and a single denied permission is enough to reach the
        // settings dialog below.
        if (report!!.areAllPermissionsGranted()) {
            if (ToteScanApp.hasInternet()) {
                // While mInAmazonScan is true, nothing is launched and no message is shown.
                if (ToteScanApp.hasInternet() && !activity.mInAmazonScan) {
                    val scanIntent = Intent(activity.applicationContext, CameraXLivePreviewActivity::class.java)
                    // The scan result comes back to the activity under the scanner's request code.
                    scanIntent.putExtra(
                        "INTENT_EXTRA_BARCODE_TYPE",
                        1632
                    )
                    scanIntent.putExtra(
                        "INTENT_EXTRA_ACTIVITY_TITLE",
                        activity.getString(R.string.scanitembarcode)
                    )
                    activity.startActivityForResult(scanIntent, TOTESCANNER_ACTIVITY_REQUEST_CODE)
                }
            } else {
                ToteScanApp.showInfoToast("This action requires an internet connection")
            }
        } else {
            AlertDialog.Builder(activity)
                .setTitle(R.string.storage_permission_rationale_title)
                .setMessage(R.string.storage_permition_required_open_settings_message)
                .setNegativeButton(android.R.string.cancel, ValidatePermissionsDismissClickListener)
                .setPositiveButton(R.string.settings) { dialog, _ ->
                    dialog.dismiss()
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A package URI built from this app's package name opens its own details page,
                    // where the user can grant the permissions by hand.
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                    activity.startActivity(intent)
                }
                .setOnDismissListener {}
                .show()
        }
    }
}

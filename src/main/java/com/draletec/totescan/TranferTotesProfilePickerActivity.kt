/*
 * Lets the user pick one of their profiles for a tote transfer, in send or receive mode as set by
 * a boolean intent extra that defaults to send. In send mode the chosen profile ID goes to
 * TransferTotesQRCodeActivity, and its outcome comes back through onActivityResult. In receive
 * mode a QR scanner opens, and the scanned text is passed with the chosen profile ID to
 * TotesModel.transferTotes. That call's outcome arrives as a TotesTransferredResponse
 * notification, which totesTransferredReceiver handles only while the activity is resumed, hiding
 * the progress bar and showing a message picked by the returned code.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.draletec.totescan.Model.TotesModel
import com.draletec.totescan.Model.UserModel
import com.google.mlkit.vision.barcode.Barcode
import com.pd.chocobar.ChocoBar
import java.util.ArrayList
import java.util.HashMap

class TranferTotesProfilePickerActivity : AppCompatActivity() {
    /**
     * Both views are looked up again on every access rather than cached, so they can only be read
     * after setContentView has run in onCreate.
     */
    private val textViewIntroPicker: TextView get() = findViewById(R.id.textViewIntroPicker)
    private val listViewProfilesPicker: ListView get() = findViewById(R.id.listViewProfilesPicker)

    /**
     * Profile IDs in the same order as the displayed names, so a list position maps straight to
     * its ID.
     */
    private var mProfileIDArray: Array<String>? = null
    /**
     * Written on each list click and read later when the scan result arrives, which links the
     * picked destination profile to the scanned code; it stays empty until a row is clicked.
     */
    private var mSelectedProfID = ""
    /**
     * True unless the launching intent passes false for the send extra.
     */
    private var mIsSendMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_receive_totes_pick_profile)

        mIsSendMode = intent.getBooleanExtra("INTENT_EXTRA_TOTE_TRANSFER_SEND", true)

        // The list shows all profiles. In SEND MODE the user picks the profile to transfer from,
        // in RECEIVE MODE the profile in which to drop the totes
        val user = UserModel.getUserInfo()
        // Both lists are filled in the same loop, so index i names the same profile in each;
        // profiles A then B give names [A.title, B.title] and IDs [A.profile_uuid,
        // B.profile_uuid].
        val profileNameList = ArrayList<String>()
        val profileIDList = ArrayList<String>()

        for(profile in user.profiles) {
            profileNameList.add(profile.title)
            profileIDList.add(profile.profile_uuid)
        }

        if(mIsSendMode) {
            this.textViewIntroPicker.text = "Choose the profile from which to transfer your totes. NOTE: All totes will be transferred out of the selected profile."
        } else {
            this.textViewIntroPicker.text = "Select the destination profile in which you will receive the totes from the other account."
        }

        val profArray = profileNameList.toTypedArray()
        mProfileIDArray = profileIDList.toTypedArray()

        // The adapter holds names only; the matching ID is looked up by position in
        // mProfileIDArray.
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, profArray )
        this.listViewProfilesPicker.adapter = adapter

        this.listViewProfilesPicker.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(adapter: AdapterView<*>, v: View, position: Int, id: Long) {

                val selectedFromList = adapter.getItemAtPosition(position) as String
                // The adapter was built from profArray, which has the same length and order as
                // mProfileIDArray, so the clicked position picks the matching ID.
                val selectedProfID:String? = mProfileIDArray?.get(position)
                mSelectedProfID = selectedProfID!!

                if (mIsSendMode) {

                    // On the sending side, we want to generate a QR code with the selected profile ID.
                    with(listViewProfilesPicker.context) {
                        val intent = Intent(this, TransferTotesQRCodeActivity::class.java)
                        intent.putExtra("INTENT_EXTRA_PROFILE_ID", selectedProfID)
                        // The request code must match the send branch in onActivityResult.
                        startActivityForResult(intent, TOTESCANNER_ACTIVITY_TRANSFER_TOTES_COMPLETE_REQUEST_CODE)
                        // Slides the QR screen in from the right as the picker leaves to the left.
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                else {
                    // If we are on the receiving side, we scan the QR Code shown on the other device.
                    with(listViewProfilesPicker.context) {
                        val intent = Intent(this, CameraXLivePreviewActivity::class.java)
                        // Limits the scanner to QR codes and gives it its own title.
                        intent.putExtra("INTENT_EXTRA_BARCODE_TYPE", Barcode.FORMAT_QR_CODE)
                        intent.putExtra("INTENT_EXTRA_ACTIVITY_TITLE", "Scan Transfer Code")
                        // The request code must match the scan branch in onActivityResult.
                        startActivityForResult(intent, TOTESCANNER_FOR_TRANSFER_TOTES_SCAN_ACTIVITY_REQUEST_CODE)
                    }
                }
            }
        }
    }

    /**
     * The observer is removed on pause and added again on resume, so transfer responses that
     * arrive while this screen is in the background are not handled here.
     */
    override fun onPause() {
        NotificationCenter.removeObserver(this, totesTransferredReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        NotificationCenter.addObserver(this, NotificationType.TotesTransferredResponse, totesTransferredReceiver)
    }

    /**
     * Each view change is wrapped in runOnUiThread, so the views are touched on the UI thread
     * whichever thread delivers the notification.
     */
    var totesTransferredReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            runOnUiThread {
                val progBar = findViewById<ProgressBar>(R.id.progressBarTransferTotes)
                progBar.visibility = View.INVISIBLE
            }

            // Extract the data from the intent
            val isSuccess: Boolean = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
            // The "ret" extra is a numeric string. 1 is success, and -302, -303 and -304 each name
            // the record that no longer exists. Any other value, for example 0, gets the generic
            // try-again message.
            val ret: String = intent.getStringExtra("ret")!!

            when(ret.toInt()) {
                1 -> {

                    runOnUiThread {
                        // The success banner is green with a duration of 0, while each failure
                        // banner below is orange with a duration of 6000.
                        ChocoBar.builder().setActivity(this@TranferTotesProfilePickerActivity)
                            .setText("Totes were transferred successfully")
                            .setDuration(0)
                            .green()
                            .show()
                    }

                    // SUCCESS!
                    // Now we want to refresh the totes list so the user sees the new totes
                    // that were added and the transfer records that were created
                    val ctx:Context = ToteScanApp.applicationContext()
                    // The refresh notification carries no data, so an empty map is enough. It is
                    // posted with the application context rather than this activity.
                    val map = HashMap<String,String>()
                    NotificationCenter.postNotification(ctx, NotificationType.ToteToRefresh, map)
                }
                -302 -> {
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@TranferTotesProfilePickerActivity)
                            .setText("The original source profile of the transfer no longer exists")
                            .setDuration(6000)
                            .orange()
                            .show()
                    }
                }
                -304 -> {
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@TranferTotesProfilePickerActivity)
                            .setText("The original transfer request no longer exists")
                            .setDuration(6000)
                            .orange()
                            .show()
                    }
                }
                -303 -> {
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@TranferTotesProfilePickerActivity)
                            .setText("The destination profile for the totes transfer no longer exists")
                            .setDuration(6000)
                            .orange()
                            .show()
                    }
                }
                else -> {
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@TranferTotesProfilePickerActivity)
                            .setText("We were unable to perform the totes transfer. Please try again")
                            .setDuration(6000)
                            .orange()
                            .show()
                    }
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result from the QR code screen on the sending side. Only RESULT_OK is handled; any other
        // result code shows nothing.
        if(requestCode == TOTESCANNER_ACTIVITY_TRANSFER_TOTES_COMPLETE_REQUEST_CODE) {

            var msg:String? = null
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    msg = data.getStringExtra("TOTESCANNER_ACTIVITY_TRANSFER_TOTES_COMPLETE_RESULT")
                }

                // A result string of "1" means success; any other number shows the orange problem
                // message.
                if (msg!!.toInt() == 1) {
                    ChocoBar.builder().setActivity(this)
                        .setText("Totes transferred successfully")
                        .setDuration(0)
                        .green()
                        .show()
                    // The main list reloads without the totes that left, as on the receiving side.
                    ToteScanApp.sendToteNeedsRefresher()
                }
                else {
                    ChocoBar.builder().setActivity(this)
                        .setText("There was a problem transferring the totes ")
                        .setDuration(0)
                        .orange()
                        .show()
                }
            }
        } else if(requestCode == TOTESCANNER_FOR_TRANSFER_TOTES_SCAN_ACTIVITY_REQUEST_CODE) {
            // Scanner result on the receiving side; the scanned text comes back in the
            // TOTESCANNER_ACTIVITY_RESULT extra.
            if (resultCode == Activity.RESULT_OK) {

                var msg:String? = null
                if (data != null) {
                    msg = data.getStringExtra("TOTESCANNER_ACTIVITY_RESULT")
                }

                // Scanned text containing "http" is rejected before any transfer call, so a
                // web-link QR code is never sent as a transfer code.
                if (msg?.contains("http")!!) {

                    // http:// is not a valid transfer code
                    ChocoBar.builder().setActivity(this)
                        .setText("Wrong code. Point your camera at the transfer code displayed on the other device")
                        .setDuration(6500)
                        .orange()
                        .show()

                } else {

                    // The progress bar is shown here and hidden again in totesTransferredReceiver
                    // once the response notification arrives.
                    runOnUiThread {
                        val progBar = findViewById<ProgressBar>(R.id.progressBarTransferTotes)
                        progBar.visibility = View.VISIBLE
                    }

                    // Sends the destination profile picked earlier together with the scanned code.
                    // The outcome is handled in totesTransferredReceiver when the
                    // TotesTransferredResponse notification arrives.
                    TotesModel.transferTotes(mSelectedProfID, msg)
                }
            }
        }
    }


    /**
     * The action bar's up arrow closes this picker and returns to the previous screen.
     */
    override fun onSupportNavigateUp(): Boolean {

        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning false leaves the home event unconsumed, so AppCompatActivity goes on to
            // call onSupportNavigateUp, which finishes the activity.
            android.R.id.home -> {
                false
            }
            else -> {

                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }
}

/*
 * Shows a QR code for a transfer code fetched from the backend, then polls the backend until the
 * transfer is reported complete. onCreate passes the intent's profile id to genTransferCode, whose
 * reply supplies the id stored in mAuthRecID. That id is drawn as a QR bitmap on the UI thread,
 * and the timer then calls checkAuthCode every 4 s. A check reply with ret 1 cancels the timer,
 * returns RESULT_OK and finishes, while Back or the home item cancels the timer and asks the
 * server to delete the code.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.draletec.totescan.Model.UserModel
import com.pd.chocobar.ChocoBar
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class TransferTotesQRCodeActivity : AppCompatActivity() {
    /**
     * The daemon flag keeps this timer's thread from holding the process open; a cancelled Timer
     * rejects new tasks, so it is scheduled at most once per screen.
     */
    val mCheckTransferTimer = Timer("schedulelinkcheck", true)

    /**
     * Empty until genTransferCode's reply arrives; both the check and the delete requests send
     * this value as "ari".
     */
    var mAuthRecID = ""

    /**
     * Each flag is set before its request is enqueued and cleared in that request's callbacks; a
     * call made while it is true returns at once, so requests never overlap.
     */
    var inAuthCodeRequest = false
    var inAuthCodeCheckRequest = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_transfer_qr_code)

        UserModel.getUserInfo()

        // The !! throws if the caller left out this extra, so the starting intent must carry it.
        val profileID = intent.getStringExtra("INTENT_EXTRA_PROFILE_ID")!!

        val progBar = findViewById<ProgressBar>(R.id.progressBarShowTransferQR)
        // The spinner stays up until genTransferCode's reply draws the code or its failure path
        // hides it.
        progBar.visibility = View.VISIBLE

        genTransferCode(profileID)
    }

    override fun onBackPressed() {
        // Cancelling first stops further checks from posting a code that is about to be deleted.
        mCheckTransferTimer.cancel()
        delTransferCode()
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                // close; polling stops first, as on Back
                mCheckTransferTimer.cancel()
                delTransferCode()
                // Returning false leaves the item unconsumed, so the framework's own Up handling
                // still runs after the delete is sent.
                return false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
     /**
     * Delete a transfer code from the server
     */
    fun delTransferCode() {
        // Each request builds its own client; the call is enqueued, so the reply arrives on an
        // OkHttp thread.
        val asyncClient = OkHttpClient()
        val userModel = UserModel
        val userAuthUUID = userModel.getUserAuthUUID()

        // rt selects the server action; "ttdl" with ari names the transfer code to delete.
        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "ttdl")
            .add("uuid", userModel.getUserUUID())
            .add("authuuid", userModel.getUserAuthUUID())
            .add("ari", mAuthRecID)
            .build()

        asyncClient.newCall(
            Request.Builder()
                .url(BACKEND_URL)
                .post(formBody)
                .build()
        ).enqueue(object : Callback {
            //cannot make UI commands here, off main thread, etc.
            override fun onFailure(call: Call, e: IOException) {
                var retMap = HashMap<String, String>()
                retMap.put("isSuccess", false.toString())
                retMap.put("rtType", "ttdl")
                // A failed delete ends here, and this callback does not close the screen.
                retMap.put("ret", "-1")
            }

            override fun onResponse(call: Call, response: Response) {
                val json: String? = response.body?.string()
                //move json to data class using Moshi
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                // The parsed result is not inspected.
                val authTransferResult = jsonAdapter.fromJson(json)
                // Reaching this line closes the screen whatever the reply said, but a parse
                // exception on the line above skips it.
                finish()
            }

        })
    }

    /**
     * Call totescan server to get a transfer code validated
     */
    fun checkAuthCode() {
        if (inAuthCodeCheckRequest) return

        // Timer ticks keep firing every 4 s, and this flag makes a tick that lands during a slow
        // request do nothing.
        inAuthCodeCheckRequest = true

        val asyncClient = OkHttpClient()
        val userModel = UserModel
        val userAuthUUID = userModel.getUserAuthUUID()

        // "ctt" asks whether the code in ari has been used; the reply is read as TSResult.
        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "ctt")
            .add("uuid", userModel.getUserUUID())
            .add("authuuid", userModel.getUserAuthUUID())
            .add("ari", mAuthRecID)
            .build()

        asyncClient.newCall(
            Request.Builder()
                .url(BACKEND_URL)
                .post(formBody)
                .build()
        ).enqueue(object : Callback {
            //cannot make UI commands here, off main thread, etc.
            override fun onFailure(call: Call, e: IOException) {
                // Clearing the flag lets the next tick retry after a network error.
                inAuthCodeCheckRequest = false
                var retMap = HashMap<String, String>()
                retMap.put("isSuccess", false.toString())
                retMap.put("rtType", "ttdl")
                retMap.put("ret", "-1")
            }

            override fun onResponse(call: Call, response: Response) {
                val json: String? = response.body?.string()
                //move json to data class using Moshi
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                // A body that Moshi cannot parse becomes null here instead of throwing on the
                // OkHttp thread.
                val authTransferResult = try { jsonAdapter.fromJson(json) } catch (e: Exception) { null }

                // Any other value, or an unreadable reply, leaves the timer running, so the next
                // tick checks again.
                if (authTransferResult?.ret == 1) {
                    //transfer completed
                    mCheckTransferTimer.cancel()
                    val data = Intent()
                    // The extra carries ret as a string, which is "1" on this path.
                    data.putExtra(
                        "TOTESCANNER_ACTIVITY_TRANSFER_TOTES_COMPLETE_RESULT",
                        authTransferResult.ret.toString()
                    )
                    // The result must be set before finish so the calling activity receives it.
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                // The flag is cleared on every response, including after finish, so a tick already
                // queued can still send one more check.
                inAuthCodeCheckRequest = false
            }

        })
    }

    /**
     * Call totescan to make a new transfer code
     */
    fun genTransferCode(profileID: String) {
        if (inAuthCodeRequest) return

        inAuthCodeRequest = true

        val asyncClient = OkHttpClient()
        val userModel = UserModel
        val userAuthUUID = userModel.getUserAuthUUID()

        // "stt" asks for a new transfer code for the profile given as spid.
        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "stt")
            .add("uuid", userModel.getUserUUID())
            .add("authuuid", userModel.getUserAuthUUID())
            .add("spid", profileID)
            .build()

        asyncClient.newCall(
            Request.Builder()
                .url(BACKEND_URL)
                .post(formBody)
                .build()
        ).enqueue(object : Callback {
            //cannot make UI commands here, off main thread, etc.
            override fun onFailure(call: Call, e: IOException) {
                // Clearing the flag allows genTransferCode to be called again.
                inAuthCodeRequest = false
                var retMap = HashMap<String, String>()
                retMap.put("isSuccess", false.toString())
                retMap.put("rtType", "stt")
                retMap.put("ret", "-1")
                // No code came back: the spinner stops and the failure is shown.
                runOnUiThread {
                    // View and snackbar calls need the main thread, so they are posted with
                    // runOnUiThread.
                    findViewById<ProgressBar>(R.id.progressBarShowTransferQR).visibility = View.INVISIBLE
                    ChocoBar.builder().setActivity(this@TransferTotesQRCodeActivity)
                        .setText(if (ToteScanApp.hasInternet()) "There was an error in processing your request. Please try again." else "This action requires an internet connection.")
                        .setDuration(0).red().show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                inAuthCodeRequest = false
                val json: String? = response.body?.string()
                //move json to data class using Moshi
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val jsonAdapter = moshi.adapter(ToteTransferAuthResult::class.java)
                // A missing or unreadable body is routed to onFailure, so it also stops the
                // spinner and shows the error message.
                val authTransferResult = try { jsonAdapter.fromJson(json) } catch (e: Exception) { null }
                    ?: return onFailure(call, IOException("The transfer code reply could not be read"))

                // Stored before drawing, so the later check and delete requests send this id.
                mAuthRecID = authTransferResult.authid

                runOnUiThread {
                    //make the QR code of the authid
                    val writer = QRCodeWriter()
                    try {
                        val bitMatrix =
                            writer.encode(mAuthRecID, BarcodeFormat.QR_CODE, 500, 500)
                        val width = bitMatrix.width
                        val height = bitMatrix.height
                        // RGB_565 has no alpha channel, which is enough for black and white
                        // pixels.
                        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                        for (x in 0 until width) {
                            for (y in 0 until height) {
                                // Each matrix cell becomes one pixel, black when set, so a 500 by
                                // 500 matrix costs 250,000 setPixel calls.
                                bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                            }
                        }
                        val img = findViewById<ImageView>(R.id.imageViewQRCode)
                        img.setImageBitmap(bmp)
                    } catch (e: WriterException) {
                        // On an encoding error the image stays empty while the spinner is still
                        // hidden below.
                        e.printStackTrace()
                    }
                    findViewById<ProgressBar>(R.id.progressBarShowTransferQR).visibility = View.INVISIBLE
                    // Runs even if encoding failed, unless Back or Up already closed the screen and
                    // cancelled the timer. The first check is at 4 s, then every 4 s, and late runs
                    // are caught up at fixed rate.
                    if (!isFinishing) mCheckTransferTimer.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            // This runs on the timer's thread; checkAuthCode only enqueues a
                            // request, so the thread is not held up.
                            checkAuthCode()
                        }
                    }, 4000, 4000) //4 sec
                }
            }

        })
    }


}

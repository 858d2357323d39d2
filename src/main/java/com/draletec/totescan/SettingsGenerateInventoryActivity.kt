/*
 * Lets the user ask the backend for an inventory document to be emailed to them, in the default
 * format or as CSV. A tap on the button calls requestInventory, which sends an asynchronous OkHttp
 * form POST carrying the stored user identifiers and the chosen type, and shows a progress bar.
 * The OkHttp callbacks clear the in-flight flag and then post all view changes to the UI thread:
 * the bar is hidden and a ChocoBar message appears, green for ret 1, orange for -303 and red for
 * anything else, including network failures. A broadcast receiver field closes the screen when it
 * is given an intent.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import com.draletec.totescan.Model.UserModel
import com.pd.chocobar.ChocoBar
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class SettingsGenerateInventoryActivity : BaseActivity() {

    /**
     * Finishes this activity whatever the intent holds, but only once something registers it to
     * receive broadcasts.
     */
    var handleSuccessDismiss: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }
    /**
     * Set while a request is in flight, so a second tap sends nothing; cleared in both callbacks.
     */
    var inWebRequest: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_inventory)
        val generateButton = findViewById<Button>(R.id.settings_generate_inventory)
        // Every tap goes through requestInventory, whose flag drops taps made while a request is
        // still pending.
        generateButton.setOnClickListener {
            requestInventory()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Each call posts a fresh request, unless one is still in flight, and keeps the progress bar
     * visible until a callback hides it.
     */
    fun requestInventory() {
        if (inWebRequest) {
            return
        }
        inWebRequest = true

        val progressBar = findViewById<ProgressBar>(R.id.progressBarSettingsInventoryIndicator)
        progressBar.visibility = View.VISIBLE

        // "2" requests a CSV document, "1" the default format
        var typeFile = "1"
        // Any other selection, including none, keeps the default "1".
        if (findViewById<RadioButton>(R.id.radioButtonCSV).isChecked == true) {
            typeFile = "2"
        }

        val client = OkHttpClient()
        // The identifiers are read from UserModel at the moment of the tap, so a change of account
        // between taps is picked up.
        val uuid = UserModel.getUserUUID()
        val authUUID = UserModel.getUserAuthUUID()
        val formBody: FormBody = FormBody.Builder()
            .add("rt", "rid")
            .add("uuid", uuid)
            .add("authuuid", authUUID)
            .add("type", typeFile)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so every
        // view change below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // Clearing the flag before the message is shown means a retry tap can send again
                // as soon as the failure is reported.
                inWebRequest = false
                runOnUiThread {
                    val progressBar = findViewById<ProgressBar>(R.id.progressBarSettingsInventoryIndicator)
                    progressBar.visibility = View.INVISIBLE

                    // Connectivity is checked when the failure arrives, which picks the message: a
                    // generic error if online, an internet-required notice if not.
                    if (ToteScanApp.hasInternet()) {

                        ChocoBar.builder().setActivity(this@SettingsGenerateInventoryActivity)
                            .setText("There was an error in processing your request. Please try again.")
                            .setDuration(0).red().show()
                    } else {
                        ChocoBar.builder().setActivity(this@SettingsGenerateInventoryActivity)
                            .setText("This action requires an internet connection.")
                            .setDuration(0).red().show()
                    }
                }

            }

            override fun onResponse(call: Call, response: Response) {
                inWebRequest = false
                // The body is read on the worker thread, and strResponse is null when the response
                // has no body.
                val strResponse = response.body?.string()
                // KotlinJsonAdapterFactory lets Moshi read the Kotlin class TSResult through
                // reflection; a new instance is built for each response.
                val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val resultAdapter: JsonAdapter<TSResult> = moshi.adapter(TSResult::class.java)
                // A reply that is not the expected JSON, such as an error page, parses to null.
                val tsResult = try { resultAdapter.fromJson(strResponse) } catch (e: Exception) { null }


                // Hiding the bar is posted before any message task, and the main thread runs them
                // in that order.
                this@SettingsGenerateInventoryActivity.runOnUiThread {
                    val progressBar = findViewById<ProgressBar>(R.id.progressBarSettingsInventoryIndicator)
                    progressBar.visibility = View.INVISIBLE
                }

                // For example, a reply of {"ret":1} shows the green message for 6000 ms, and -303
                // shows the orange pending notice for the same time.
                if(tsResult != null && tsResult.ret == 1) {
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@SettingsGenerateInventoryActivity)
                            .setText("Your inventory requested has been submitted successfully. You should receive your document by email within a few minutes.")
                            .setDuration(6 * 1000).green().show()
                    }

                }else if(tsResult != null && tsResult.ret == -303){
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@SettingsGenerateInventoryActivity)
                            .setText("You have a current inventory request already pending.  You should receive your inventory document by email within a few minutes.")
                            .setDuration(6 * 1000).orange().show()
                    }

                }else if(tsResult != null && tsResult.ret == -300) {
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@SettingsGenerateInventoryActivity)
                            .setText("There was an error in processing your request. Please try again.")
                            .setDuration(0).red().show()
                    }

                }else {
                    // Reached for any other ret value or when the parse gave null.
                    runOnUiThread {
                        ChocoBar.builder().setActivity(this@SettingsGenerateInventoryActivity)
                            .setText("There was an error in processing your request. Please try again.")
                            .setDuration(0).red().show()
                    }
                }
            }
        })
    }

}

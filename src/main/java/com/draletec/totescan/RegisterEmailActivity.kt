/*
 * Collects an email address, checks it on the device and posts it to the backend to start
 * registration. On create it checks Google Play services, pre-fills the form from the intent and
 * wires the terms link and the next button. The button handler trims the input and rejects an
 * empty address, an unticked terms box or an address the pattern refuses; otherwise it calls
 * sendRegisterEmail. That call shows a progress bar and sends the request asynchronously. Its
 * callbacks hide the bar, parse the reply, and either show an error bar or save the email and open
 * the code-entry screen.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.pd.chocobar.ChocoBar
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Request code for the Play services resolution dialog.
 */
const val REQUEST_GOOGLE_PLAY_SERVICES: Int = 9000

class RegisterEmailActivity : BaseActivity() {

    /**
     * Holds this activity so the anonymous Callback and Runnable objects below can pass it to
     * ChocoBar, where a bare this would mean those objects.
     */
    var mActivity = this
    /**
     * Shared by the click handler and both network callbacks: set when a submission starts,
     * cleared by any validation failure or by either callback, and taps are ignored while it is
     * true.
     */
    var inWebRequest: Boolean = false

    val EMAIL_ADDRESS_PATTERN = Pattern.compile(
        "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]" +
        "{1,256}" +
        "\\@" +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
        "(" +
        "\\." +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
        ")+"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_email)

        // When Play services are missing, a resolvable error shows the library's dialog under
        // REQUEST_GOOGLE_PLAY_SERVICES; if the error is not resolvable or the dialog cannot be
        // shown, the error text appears in an orange bar instead.
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (!googleAPI.isUserResolvableError(result) || !googleAPI.showErrorDialogFragment(
                    this, result, REQUEST_GOOGLE_PLAY_SERVICES)) {
                val builder = ChocoBar.builder()
                builder.setActivity(this)
                    .setText(googleAPI.getErrorString(result))
                    .setDuration(0)
                    .orange()
                    .show()
            }
        } else {
            // When Play services are available, this activity's own onActivityResult is invoked
            // directly with RESULT_OK and no data, as if the resolution dialog had succeeded.
            onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null)
        }

        // An email passed under EMAIL_INTENT_STRING fills the field and ticks the terms box; a
        // null or blank extra leaves both untouched.
        val passedEmail = intent.getStringExtra("EMAIL_INTENT_STRING")
        if(passedEmail != null && passedEmail.isNotBlank()) {
            findViewById<EditText>(R.id.register_email_text_view).setText(passedEmail)
            findViewById<CheckBox>(R.id.checkBoxTOU).setChecked(true)
        }

        findViewById<TextView>(R.id.textViewTermsOfUse).setOnClickListener {
            val termsIntent = Intent(this,TermsOfUseActivity::class.java)
            startActivity(termsIntent)
        }

        // Each failing check below clears inWebRequest itself so the user can tap again; only the
        // valid path leaves it set, and sendRegisterEmail's callbacks clear it.
        findViewById<Button>(R.id.register_email_next_button).setOnClickListener {
            if(!inWebRequest) {
                inWebRequest = true
                hideKeyboard(it)
                // The trimmed text is written back into the field, so later reads see it without
                // surrounding spaces; input of only spaces becomes empty and gets the
                // empty-address message.
                var textViewStr = findViewById<EditText>(R.id.register_email_text_view).text.toString()
                textViewStr = textViewStr.trim()
                findViewById<EditText>(R.id.register_email_text_view).setText(textViewStr)
                val emailAddressLength: Int = findViewById<EditText>(R.id.register_email_text_view).text.length
                val nextButton = findViewById<Button>(R.id.register_email_next_button)
                val x = nextButton.left + (nextButton.height/2)
                val y = nextButton.top + (nextButton.height/2)
                // If the EditText is empty.
                if(emailAddressLength == 0) {
                    val builder = ChocoBar.builder()
                    builder.setActivity(this)
                        .setText("You must enter a valid email address")
                        .setDuration(0)
                        .orange()
                        .show()
                    inWebRequest = false
                } else {
                    // Checked only after the field is known to be non-empty, so an empty field
                    // reports the missing address first even when the box is unticked.
                    if(findViewById<CheckBox>(R.id.checkBoxTOU).isChecked == false) {
                        val builder = ChocoBar.builder()
                        builder.setActivity(this)
                            .setText("You must read and agree to the Terms of Use to continue")
                            .setDuration(0)
                            .orange()
                            .show()
                        inWebRequest = false
                    } else {
                        val emailAddress = findViewById<EditText>(R.id.register_email_text_view).text.toString().trim()
                        // Uses the whole-string match from isEmailValid; only a match reaches the
                        // network, and anything else shows the not-valid bar and frees the button.
                        if (isEmailValid(emailAddress)) {
                            sendRegisterEmail(emailAddress, this)
                        } else {
                            val builder = ChocoBar.builder()
                            builder.setActivity(this)
                                .setText("The email you entered is not valid.")
                                .setDuration(0)
                                .orange()
                                .show()
                            inWebRequest = false
                        }
                    }
                }
            }
        }
    }

    /**
     * OkHttp runs these callbacks off the main thread, so the progress bar and ChocoBar updates
     * inside them are posted through runOnUiThread.
     */
    fun sendRegisterEmail(email : String, context:Context) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarIndicator)
        progressBar.visibility = View.VISIBLE

        val client = OkHttpClient()
        // The form carries the request-type field rt and the address under e.
        val formBody = FormBody.Builder()
            .add("rt","gc")
            .add("e", email)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // Runs when the request could not complete; ToteScanApp.hasInternet picks between a
            // red retry message and an orange no-connection message.
            override fun onFailure(call: Call, e: IOException) {
                inWebRequest = false
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val progressBar = findViewById<ProgressBar>(R.id.progressBarIndicator)
                        progressBar.visibility = View.INVISIBLE

                        if (ToteScanApp.hasInternet()) {
                            val myChocoBar = ChocoBar.builder()
                            myChocoBar.setActivity(mActivity)
                                .setText("There was an error in processing your request. Please try again.")
                                .setDuration(0)
                                .red()
                                .show()
                        } else {
                            val myChocoBar = ChocoBar.builder()
                            myChocoBar.setActivity(mActivity)
                                .setText("This action requires an internet connection.")
                                .setDuration(0)
                                .orange()
                                .show()
                        }
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                inWebRequest = false
                // An OkHttp body string can be read only once, so it is kept in bodyStr and both
                // adapters parse the same text.
                val bodyStr: String? = response.body?.string()
                val moshiTS: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                // A body that is not the expected JSON, such as an error page, parses to null.
                val registerJsonRpcObject: TSResult? = try { moshiTS.adapter(
                    TSResult::class.java
                ).fromJson(bodyStr) } catch (e: Exception) { null }

                // The same text is read again as TSResultRegisterEmailFGUUID to get its fg value;
                // a failed parse here only leaves fgResult null, because success is decided by
                // registerJsonRpcObject alone.
                val moshiFG: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val fgResult: TSResultRegisterEmailFGUUID? = try { moshiFG.adapter(
                    TSResultRegisterEmailFGUUID::class.java
                ).fromJson(bodyStr) } catch (e: Exception) { null }
                // The progress bar is hidden on every response, before the outcome is examined.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val progressBar = findViewById<ProgressBar>(R.id.progressBarIndicator)
                        progressBar.visibility = View.INVISIBLE
                    }
                })

                if (registerJsonRpcObject != null) {
                    // ret equal to 1 is the only success value; any other number shows the red
                    // error bar and keeps the user on this screen.
                    if (registerJsonRpcObject.ret != 1) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                val myChocoBar = ChocoBar.builder()
                                myChocoBar.setActivity(mActivity)
                                    .setText("There was an error in processing your request. Please try again.")
                                    .setDuration(0)
                                    .red()
                                    .show()
                            }
                        })
                    } else {
                        // fg is stored only when no FIRST_GUUID_PREF_STRING exists yet, so the
                        // value from the first successful registration is kept across later ones.
                        if (Prefs.getString("FIRST_GUUID_PREF_STRING", null) == null) {
                            Prefs.putString("FIRST_GUUID_PREF_STRING", fgResult?.fg)
                        }

                        // On success the address is saved under APP_SETTINGS_EMAIL6 and handed to
                        // RegisterCodeActvity under the EMAIL_INTENT_STRING key this screen also
                        // reads, with a slide-in-right, slide-out-left transition.
                        val btn = findViewById<Button>(R.id.register_email_next_button)
                        btn.context.let {
                            val registerCodeIntent = Intent(it, RegisterCodeActvity::class.java)

                            Prefs.putString("APP_SETTINGS_EMAIL6", email)
                            registerCodeIntent.putExtra("EMAIL_INTENT_STRING", email)
                            it.startActivity(registerCodeIntent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }
                } else {
                    // A reply that did not parse as TSResult gets the same red error as a ret
                    // other than 1.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            val myChocoBar = ChocoBar.builder()
                            myChocoBar.setActivity(mActivity)
                                .setText("There was an error in processing your request. Please try again.")
                                .setDuration(0)
                                .red()
                                .show()
                        }
                    })
                }
            }
        })
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    fun hideKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    fun isEmailValid(email : String) : Boolean {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches()
    }
}

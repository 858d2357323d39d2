/*
 * Handles the step of registration where the user types the code sent to their email and submits
 * it to the backend. The screen shows the email passed in the launching intent, and the Next
 * button trims and checks the code before posting it together with that email and a stored guuid.
 * The reply arrives on an OkHttp background thread, so any view or snackbar work is posted back
 * with runOnUiThread. The flag inWebRequest is shared by the click handler and both network
 * callbacks, so that only one request runs at a time.
 */
package com.draletec.totescan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.pd.chocobar.ChocoBar
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RegisterCodeActvity : BaseActivity() {

    /**
     * Held so the anonymous callbacks can pass this activity to ChocoBar.
     */
    var mActivity: RegisterCodeActvity = this
    /**
     * True from a click that passes the guard until the request ends in onFailure or onResponse.
     * It is also cleared right away when the input is empty, so further taps are ignored while a
     * request is running.
     */
    var inWebRequest = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_code)

        // May be null if the launching intent lacks the extra, and it is force-unwrapped when the
        // code is sent.
        val emailString = intent.getStringExtra("EMAIL_INTENT_STRING")
        val guuid = Prefs.getString("FIRST_GUUID_PREF_STRING", null)
        val confirmCodeText = findViewById<TextView>(R.id.textViewCodeConfirm)
        confirmCodeText.text = emailString

        val nextButton = findViewById<Button>(R.id.register_code_next_button)

        nextButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(!inWebRequest) {
                    inWebRequest = true
                    hideKeyboard(view!!)
                    val codeEditText = findViewById<EditText>(R.id.register_code_text_view)
                    val codeString = codeEditText.text.toString().trim()
                    // The trimmed text is written back into the field, so the user sees exactly
                    // what is checked and sent.
                    findViewById<EditText>(R.id.register_code_text_view).setText(codeString)
                    val len = findViewById<EditText>(R.id.register_code_text_view).text.length
                    // Input made only of spaces, such as "   ", trims to "" and lands here, which
                    // shows the orange hint and re-enables the button without a request.
                    if(len == 0) {
                        ChocoBar.builder().setActivity(this@RegisterCodeActvity)
                                .setText("You must enter the code you received by email.")
                                .setDuration(0)
                                .orange().show()
                        inWebRequest = false
                    }
                    else {
                        sendRegisterCode(emailString!!, codeString, guuid, this@RegisterCodeActvity)
                    }
                }
            }
        })

    }

    /**
     * Shows the spinner, then posts the form asynchronously, so this returns before any reply
     * arrives.
     */
    fun sendRegisterCode(email: String, code: String, guuid: String, context: Context) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBarRegisterCodeIndicator)
        progressBar.visibility = View.VISIBLE

        // A new client is built for each submission.
        val client = OkHttpClient()

        val url = BACKEND_URL

        // The email, code and guuid go to the backend as form fields under short keys, along with
        // a fixed "rt" value.
        val formBody = FormBody.Builder()
                .add("rt", "rd")
                .add("e", email)
                .add("c", code)
                .add("fg", guuid)
                .build()

        val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()

        // Both callbacks run off the main thread, which is why each view update below is wrapped
        // in runOnUiThread.
        client.newCall(request).enqueue(object: Callback {
            override public fun onFailure(call: Call, e: IOException) {
                // Cleared first so the user can retry after any failure.
                inWebRequest = false
                runOnUiThread(object: Runnable {
                    override public fun run() {
                        val progressBar = findViewById<ProgressBar>(R.id.progressBarRegisterCodeIndicator)
                        progressBar.visibility = View.INVISIBLE

                        // The message is chosen by connectivity: a generic red error when a
                        // connection exists, an orange connection prompt otherwise.
                        if(ToteScanApp.hasInternet()) {
                            ChocoBar.builder().setActivity(mActivity)
                                    .setText("There was an error in processing your request. Please try again.")
                                    .setDuration(0)
                                    .red().show()
                        } else {
                            ChocoBar.builder().setActivity(mActivity)
                                    .setText("This action requires an internet connection.")
                                    .setDuration(0)
                                    .orange().show()
                        }
                    }
                })
            }

            override public fun onResponse(call: Call, response: Response) {
                inWebRequest = false
                val bodyString: String
                val body = response.body
                // The body can be read only once, and a missing body makes the force-unwrap throw.
                bodyString = body?.string()!!
                val moshi = Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                val jsonAdapter = moshi.adapter(TSResultRegisterEmailWithCode::class.java)

                // Moshi returns null for a JSON null and throws on malformed JSON or on fields the
                // adapter cannot map; such a reply counts as null too.
                val tsResult = try { jsonAdapter.fromJson(bodyString) } catch (e: Exception) { null }

                // The spinner is hidden before the result is checked, so it goes away for every
                // outcome of the reply.
                runOnUiThread(object: Runnable {
                    override public fun run() {
                        val progressBar = findViewById<ProgressBar>(R.id.progressBarRegisterCodeIndicator)
                        progressBar.visibility = View.INVISIBLE
                    }
                })
                // -300: the server rejected the code
                if(tsResult != null && tsResult.ret == -300) {
                    runOnUiThread(object: Runnable {
                        override public fun run() {
                            ChocoBar.builder().setActivity(mActivity)
                                    .setText("The code you entered was not valid. Please check your email again.")
                                    .setDuration(0)
                                    .red().show()
                        }
                    })
                }
                else if(tsResult != null && tsResult.ret == 1) {
                    Prefs.putString("APP_SETTINGS_UUID6", tsResult.user!!.uuid)
                    Prefs.putString("APP_SETTINGS_AUTH_UUID6", tsResult.user!!.authuuid)
                    Prefs.putString("APP_SETTINGS_EMAIL6", tsResult.user!!.email)
                    Prefs.putString("APP_SETTINGS_PROFILE_GUID", tsResult.prid)
                    Prefs.putString("APP_SETTINGS_PROFILE_NAME6", tsResult.prnm)

                    val nextButton = findViewById<Button>(R.id.register_code_next_button)
                    val intent = Intent(nextButton.context, RegisterCongratsActivity::class.java)
                    // Clearing the task removes this screen and any earlier registration screens,
                    // so Back cannot return to them.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("VERBOSE_INTENT_STRING", true)
                    context.startActivity(intent)
                    // Must follow startActivity to apply the slide animation to this transition.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finish()
                }
                else if(tsResult != null && tsResult.ret == 2) {
                    Prefs.putString("APP_SETTINGS_UUID6", tsResult.user!!.uuid)
                    Prefs.putString("APP_SETTINGS_AUTH_UUID6", tsResult.user!!.authuuid)
                    Prefs.putString("APP_SETTINGS_EMAIL6", tsResult.user!!.email)
                    Prefs.putString("APP_SETTINGS_PROFILE_GUID", tsResult.prid)
                    Prefs.putString("APP_SETTINGS_PROFILE_NAME6", tsResult.prnm)
                    val nextButton = findViewById<Button>(R.id.register_code_next_button)
                    val intent = Intent(nextButton.context, RegisterCongratsActivity::class.java)
                    intent.putExtra("VERBOSE_INTENT_STRING", false)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finish()
                }
                else {
                    runOnUiThread(object: Runnable {
                        override fun run() {
                            ChocoBar.builder().setActivity(mActivity)
                                    .setText("The code you entered was not valid. Please check your email again.")
                                    .setDuration(0)
                                    .red().show()
                        }
                    })
                }
            }
        })
    }

    /**
     * Hides the soft keyboard using the token of the window that holds the given view.
     */
    fun hideKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

}

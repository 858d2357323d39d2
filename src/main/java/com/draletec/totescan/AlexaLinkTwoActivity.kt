/*
 * Runs a request, then a polling loop. onCreate posts the link-code request, and OkHttp answers on
 * its own thread, so view changes are posted with runOnUiThread. When the reply has ret "1", a
 * timer calls UserModel.refreshInfo every LINK_CHECK_INTERVAL_MS. The outcome of each refresh
 * comes back as a UserInfoUpdatedResponse broadcast through NotificationCenter, and this screen
 * only listens for it between onResume and onPause. The receiver and onDestroy both cancel the
 * timer.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
import okhttp3.Response

/**
 * Step two of Alexa linking: asks the backend for a link code (rt "alc"), shows it for the user to
 * give to Alexa, and reloads the user info every 4 s until it lists a linked Alexa device, then
 * opens AlexaSuccessActivity.
 */
class AlexaLinkTwoActivity : AppCompatActivity() {
    /**
     * Null until a link code arrives. It is cancelled on a detected link and in onDestroy, so
     * refreshes stop once the screen is gone.
     */
    private var mCheckLinkTimer: Timer? = null

    private val userInfoUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both checks are needed: ret "1" means the refresh succeeded, and IsAlexaLinked reads
            // the refreshed user info. A failed refresh or a still-unlinked account leaves the
            // timer running for the next tick.
            if (intent.getStringExtra("ret") == "1" && UserModel.IsAlexaLinked()) {
                mCheckLinkTimer?.cancel()
                startActivity(Intent(this@AlexaLinkTwoActivity, AlexaSuccessActivity::class.java))
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alexa_link_step_two)
        requestLinkCode()
    }

    override fun onResume() {
        super.onResume()
        // The timer keeps running while the screen is paused. Broadcasts that arrive then are
        // missed, but a tick after resuming still catches the link.
        NotificationCenter.addObserver(this, NotificationType.UserInfoUpdatedResponse, userInfoUpdatedReceiver)
    }

    override fun onPause() {
        NotificationCenter.removeObserver(this, userInfoUpdatedReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        mCheckLinkTimer?.cancel()
        super.onDestroy()
    }

    private fun requestLinkCode() {
        val formBody = FormBody.Builder()
            .add("rt", "alc")
            .add("uuid", UserModel.getUserUUID())
            .add("authuuid", UserModel.getUserAuthUUID())
            .build()
        OkHttpClient().newCall(Request.Builder().url(BACKEND_URL).post(formBody).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showLinkError() }
            }

            override fun onResponse(call: Call, response: Response) {
                // Parsing happens here on the worker thread, and only the view changes are posted
                // to the UI thread.
                val linkResult = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                    .adapter(LinkResult::class.java).fromJson(response.body!!.string())
                runOnUiThread {
                    // A null result or any ret other than "1" shows the error and starts no
                    // polling.
                    if (linkResult?.ret == "1") {
                        findViewById<TextView>(R.id.textViewAlexaLinkCode).text = linkResult.link_code
                        startLinkCheck()
                    } else {
                        showLinkError()
                    }
                }
            }
        })
    }

    private fun startLinkCheck() {
        // The timer thread is a daemon, so it does not keep the process alive. The first refresh
        // comes one interval (4 s) after the code is shown, then one every 4 s.
        mCheckLinkTimer = Timer("schedulelinkcheck", true)
        mCheckLinkTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer's thread. The result reaches userInfoUpdatedReceiver as a
                // broadcast, not as a return value.
                UserModel.refreshInfo()
            }
        }, LINK_CHECK_INTERVAL_MS, LINK_CHECK_INTERVAL_MS)
    }

    private fun showLinkError() {
        ChocoBar.builder().setActivity(this)
            .setText("We were unable to get a link code. Please try again.")
            .setDuration(0)
            .red()
            .show()
    }

    companion object {
        private const val LINK_CHECK_INTERVAL_MS = 4000L
    }
}

/*
 * Final screen of the Alexa linking flow. When created, it posts AlexaLinkSuccessDismissed at once
 * so earlier screens that listen for it close behind it.
 */
package com.draletec.totescan

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.draletec.totescan.Model.UserModel

import java.util.HashMap

class AlexaSuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alexa_link_success)

        var userInfo = HashMap<String, String>();

        var context = ToteScanApp.applicationContext()

        // Posted through the application context with an empty map, because listeners only need
        // the signal.
        NotificationCenter.postNotification(context, NotificationType.AlexaLinkSuccessDismissed, userInfo)

        findViewById<Button>(R.id.alexa_link_success_continue_button).setOnClickListener(object: View.OnClickListener {
            // Refreshes user info through UserModel before closing.
            override fun onClick(view: View?) {
                UserModel.refreshInfo();
                finish();
            }
        })
    }

}

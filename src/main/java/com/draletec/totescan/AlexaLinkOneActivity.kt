/*
 * First step of the Alexa linking flow: its start button opens AlexaLinkTwoActivity with a
 * slide-in transition. The screen listens for AlexaLinkSuccessDismissed from onCreate until
 * onDestroy, so it still hears it while later steps cover it, and it finishes when the
 * notification arrives.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

class AlexaLinkOneActivity : BaseActivity() {
    var inWebRequest : Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NotificationCenter.addObserver(this, NotificationType.AlexaLinkSuccessDismissed, handleSuccessDismiss)

        setContentView(R.layout.activity_alexa_link_step_one)

        findViewById<Button>(R.id.alexa_link_one_start_button).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View?) {
                val intent = Intent(findViewById<Button>(R.id.alexa_link_one_start_button).context, AlexaLinkTwoActivity::class.java)
                findViewById<Button>(R.id.alexa_link_one_start_button).context.startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

            }
        })


    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * AlexaSuccessActivity posts this notification when it is created, which removes this step
     * from the back stack.
     */
    var handleSuccessDismiss: BroadcastReceiver = object: BroadcastReceiver()  {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Unregisters here, matching the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this, handleSuccessDismiss)
    }

}

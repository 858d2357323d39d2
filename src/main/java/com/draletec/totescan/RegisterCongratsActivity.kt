/*
 * Shows a registration success screen in one of two layouts, picked by the boolean extra set by
 * the screen that launches it. In either layout the single button calls
 * UserModel.getStoredUserInfo, then opens MainTotesActivity in a cleared task and finishes.
 */
package com.draletec.totescan

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.draletec.totescan.Model.UserModel

class RegisterCongratsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, this defaults to false and the brief layout is shown.
        val verbose = intent.getBooleanExtra("VERBOSE_INTENT_STRING", false)

        if(verbose) {
            setContentView(R.layout.activity_register_congrats_verbose)

            val getStartedButton = findViewById<Button>(R.id.register_congrats_verbose_button)

            getStartedButton.setOnClickListener( object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Called before the main screen is started, so whatever it does with the
                    // stored user info happens before the transition.
                    UserModel.getStoredUserInfo()
                    val mainTotes = Intent(this@RegisterCongratsActivity, MainTotesActivity::class.java)

                    // Clearing the task makes the main screen the new root, so Back does not
                    // return to the registration flow.
                    mainTotes.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(mainTotes)
                    finish()
                }
            })
        }
        else {
            // The brief branch matches the verbose branch except for its layout and button id.
            setContentView(R.layout.activity_register_congrats_brief)
            val continueButton = findViewById<Button>(R.id.register_congrats_brief_button)

            continueButton.setOnClickListener( object: View.OnClickListener {
                override fun onClick(v: View?) {
                    UserModel.getStoredUserInfo()
                    val mainTotes = Intent(this@RegisterCongratsActivity, MainTotesActivity::class.java)
                    mainTotes.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(mainTotes)
                    finish()
                }
            })
        }
    }
}

/*
 * Decides at launch which screen the user lands on, then finishes itself so it is not left in the
 * back stack. A stored user UUID sends the user to MainTotesActivity. Without one, the stored
 * email chooses between starting registration from scratch and resuming at code entry. onResume
 * reruns the same decision when ToteScanApp.doLogout is set.
 */
package com.draletec.totescan

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.draletec.totescan.Model.UserModel
import com.pixplicity.easyprefs.library.Prefs

class StartActivity: AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doLoginOrRegistration()

    }

    private fun doLoginOrRegistration(){
        val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val prevUUID = Prefs.getString("FIRST_GUUID_PREF_STRING", null)
        val gUUID = UserModel.getUserUUID()

        if (gUUID.isNullOrBlank()) {
            // Start the Activity for Registration
            if(UserModel.getUserEmail().isNullOrBlank()) {
                // Branch to Full Registration
                val startIntent = Intent(this, RegisterEmailActivity::class.java)
                startActivity(startIntent)
                finish()
            } else {
                //branch to OTP retrival
                val startIntent = Intent(this, RegisterEmailActivity::class.java)
                // Both registration screens receive the stored email. The email screen opens
                // without animation and the code screen is started right after, so the code screen
                // shows on top with the email screen beneath it.
                startIntent.putExtra("EMAIL_INTENT_STRING", UserModel.getUserEmail())
                startIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(startIntent)

                val startIntent2 = Intent(this, RegisterCodeActvity::class.java)
                startIntent2.putExtra("EMAIL_INTENT_STRING", UserModel.getUserEmail())
                startActivity(startIntent2)

                finish()

            }

        } else {

            // Loads the stored user data into UserModel before the main screen starts.
            UserModel.getStoredUserInfo()

            // let them in
            val startIntent = Intent(this, MainTotesActivity::class.java)
            startActivity(startIntent)
            finish()

        }
    }

    override fun onResume() {
        super.onResume()
        if(ToteScanApp.doLogout) {
            // The flag is cleared before routing, so one logout request triggers the routing only
            // once.
            ToteScanApp.doLogout = false
            doLoginOrRegistration()
        }
    }
}

/*
 * Edits the name of an existing profile or creates a new one, depending on whether a profile JSON
 * arrives in the intent. Typing marks the screen dirty and rebuilds the options menu, which offers
 * a Save action only while dirty. doSave checks and trims the name, shows a progress bar and asks
 * UserModel to update or create. The outcome comes back later as a ProfileInfoUpdated notification
 * to profileInfoUpdatedReceiver, which is registered in onResume and removed in onPause. That
 * receiver hides the progress bar, shows a message, and on success finishes with RESULT_OK after a
 * 1.5 second delay.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.draletec.totescan.Model.UserModel
import com.pd.chocobar.ChocoBar
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.math.min

class EditAddProfileActivity : BaseActivity() {
    /**
     * Set once in onCreate when a profile JSON is passed; doSave uses it to choose between
     * updating profItem and creating a new profile.
     */
    var m_IsEditMode: Boolean = false

    /**
     * Assigned only in edit mode, so it must be read only when m_IsEditMode is true, as doSave
     * does.
     */
    lateinit var profItem : UserInfoProfile

    /**
     * Set by any edit to the name field and never reset, so once the name is touched the Save
     * action stays visible and leaving through the home button prompts.
     */
    var dirty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_add_profile)

        val profStr = intent.getStringExtra("INTENT_EXTRA_PROFILE_OBJ")
        // An empty extra selects add mode; any other value is parsed as a UserInfoProfile and
        // selects edit mode.
        if (profStr.isEmpty()) {
            title = "Add Profile"
        } else {
            m_IsEditMode = true
            profItem = Gson().fromJson(profStr, UserInfoProfile::class.java)

            if(this::profItem.isInitialized) {
                findViewById<EditText>(R.id.textViewProfileName).setText(profItem.title)
            }
        }

        // The watcher is attached after the prefill above, so filling in the existing name does
        // not mark the screen dirty.
        findViewById<EditText>(R.id.textViewProfileName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dirty = true
                // Makes the system call onCreateOptionsMenu again, which now adds the Save item
                // because dirty is true.
                invalidateOptionsMenu()
            }

            override fun afterTextChanged(s: Editable) {
                dirty = true
            }
        })

    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun doSave() {

        // While UserModel reports a profile request in progress, a second save is ignored so
        // requests are not sent twice.
        if(UserModel
                .isUpdatingProfiles()
        ) {
            return
        }

        hideKeyboard(findViewById<EditText>(R.id.textViewProfileName))

        val nameStr = findViewById<EditText>(R.id.textViewProfileName).text.toString().trim()
        // A name of only spaces trims to empty, so it is rejected with an orange message and
        // nothing is sent.
        if(nameStr.isEmpty()) {

            ChocoBar.builder().setActivity(this)
                .setText("You must specify a name for the profile")
                .setDuration(0)
                    .orange()
                    .show()

            return
        }

        val maxLen = 255
        // Caps the name at 255 characters: a 300 character name keeps its first 255, a 10
        // character name is unchanged.
        val newName = nameStr.substring(0, min(nameStr.length, maxLen))

        // Shows the user the trimmed and capped value actually sent; this also fires the watcher,
        // which keeps dirty true.
        findViewById<EditText>(R.id.textViewProfileName).setText(newName)
        val pb = findViewById<ProgressBar>(R.id.progressBarProfiles)
        // Stays visible until profileInfoUpdatedReceiver hides it on any result.
        pb.visibility = View.VISIBLE


        if(m_IsEditMode) {
            UserModel.updateProfileById(profItem.profile_uuid, newName)
        }
        else {
            UserModel.createProfile(newName)
        }

    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so the receiver is registered only while this screen
        // is in the foreground.
        NotificationCenter.addObserver(this, NotificationType.ProfileInfoUpdated, profileInfoUpdatedReceiver)
    }

    override fun onPause() {
        super.onPause()
        NotificationCenter.removeObserver(this, profileInfoUpdatedReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home button is swallowed while a request is in flight, asks about saving when
            // dirty, and otherwise returns false so default handling proceeds.
            android.R.id.home -> {
                if(UserModel.isUpdatingProfiles()) {
                    true
                }
                else if(dirty) {
                    showSaveYesDialog()
                    true
                }
                else {
                    false
                }
            }
            // The Save item is created with id Menu.NONE in onCreateOptionsMenu, so a tap on it
            // lands here.
            Menu.NONE -> {
                if(dirty) {
                    doSave()
                }

                return false
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Each rebuild adds Save only while dirty; otherwise it empties the menu.
        if (dirty) {
            val item = menu?.add(
                Menu.NONE,
                Menu.NONE,
                Menu.NONE,
                "Save"
            )

            item!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            menu?.clear()
        }

        return true
    }

    private fun showNeedsInternet() {

    }

    var profileInfoUpdatedReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        // Define the callback for what should happen when this notification is received
        override fun onReceive(context: Context, intent: Intent) {

            val pb = findViewById<ProgressBar>(R.id.progressBarProfiles)
            pb.visibility = View.INVISIBLE

            // All extras arrive as strings: isSuccess is true only for the text "true" in any
            // case, and ret must be numeric or toInt throws.
            val isSuccess: Boolean = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
            val rtType = intent.getStringExtra("rtType")
            val ret : Int = intent.getStringExtra("ret").toInt()

            if(isSuccess)
            {
                // rtType "ep" is the update path and anything else the create path; in both, ret 1
                // means saved and -303 means the name is taken, while any other ret shows no
                // message.
                if(rtType.equals("ep")) {
                    if(ret == 1) {

                        ChocoBar.builder().setActivity(this@EditAddProfileActivity)
                            .setText("Profile name saved successfully")
                            .setDuration(0)
                            .green()
                            .show()

                        // The task runs on the timer's own thread 1500 ms later, giving the green
                        // message time to be seen before the result is set and the activity
                        // closes.
                        val timer = Timer("ProfileUpdatedAdded", false)
                        timer.schedule(1500) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("PROFILE_LIST_UPDATED_ACTIVITY_RESULT", "")
                            setResult(Activity.RESULT_OK, resultIntent)

                            finish()
                            // Its one task has run, so the timer's thread ends.
                            timer.cancel()
                        }
                    }
                    else if(ret == -303) {
                        ChocoBar.builder().setActivity(this@EditAddProfileActivity)
                            .setText("Profile name already exists")
                            .setDuration(0)
                            .orange()
                            .show()
                    }
                } else {
                    if(ret == 1) {

                        ChocoBar.builder().setActivity(this@EditAddProfileActivity)
                            .setText("Profile created successfully")
                            .setDuration(0)
                            .green()
                            .show()

                        val timer = Timer("ProfileCreated", false)
                        timer.schedule(1500) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("PROFILE_LIST_UPDATED_ACTIVITY_RESULT", "")
                            setResult(Activity.RESULT_OK, resultIntent)

                            finish()
                            // Its one task has run, so the timer's thread ends.
                            timer.cancel()
                        }
                    }
                    else if(ret == -303) {
                        ChocoBar.builder().setActivity(this@EditAddProfileActivity)
                            .setText("Profile name already exists")
                            .setDuration(0)
                            .orange()
                            .show()
                    }
                }
            }
            else {
                // On failure the message depends on whether ToteScanApp reports an internet
                // connection.
                if (ToteScanApp.hasInternet()) {
                    ChocoBar.builder().setActivity(this@EditAddProfileActivity)
                        .setText("Profile information could not be saved at this time. Please try again.")
                        .setDuration(0)
                        .red()
                        .show()
                }
                else {
                    ChocoBar.builder().setActivity(this@EditAddProfileActivity)
                        .setText("That action requires an internet connection")
                        .setDuration(0)
                        .red()
                        .show()
                }
            }
        }
    }

    /**
     * Asks whether to save before leaving: YES runs doSave and keeps the screen open until the
     * receiver closes it, while NO or cancelling the dialog finishes without saving.
     */
    private fun showSaveYesDialog() {
        val builder = AlertDialog.Builder(
            this
        )
        builder.setTitle("Unsaved Changes")
        builder.setMessage("You have unsaved changes. Do you want to save them now?")

        // Specifying a listener allows you to take an action before dismissing the dialog.
        // The dialog is automatically dismissed when a dialog button is clicked.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // doSave can still return early for an empty name or a request already in
                    // flight, leaving the activity open.
                    doSave()
                }
                // Button NO clicked
                DialogInterface.BUTTON_NEGATIVE -> {
                    finish()
                }
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        // Set other dialog properties
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)

        dialog.setOnCancelListener {
            finish()
        }

        // Show the AlertDialog
        dialog.show()
    }

    /**
     * Back is ignored while a profile request is in flight; otherwise it leaves directly, without
     * the unsaved changes prompt that the home button shows.
     */
    override fun onBackPressed() {
        if(UserModel.isUpdatingProfiles()) {
            return
        }

        super.onBackPressed()
    }
}

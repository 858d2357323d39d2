/*
 * Screen for naming a location. It opens empty, or filled from a LocationProfile passed as JSON in
 * an extra. Typing sets dirty and rebuilds the options menu so a Save item appears. Save, or YES
 * in the unsaved-changes dialog, runs doSave, which trims the name, caps it and calls
 * UserModel.createLocation while a progress bar shows. The outcome arrives as a
 * LocationInfoUpdated notification, heard only between onResume and onPause. While
 * UserModel.isUpdatingLocations() is true, both saving and the home button are ignored, so only
 * one request runs at a time.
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

class AddLocationActivity : BaseActivity() {

    /**
     * Set true when a location JSON extra is supplied.
     */
    var m_IsEditMode = false
    /**
     * Assigned only when the JSON extra is present.
     */
    lateinit var locItem: LocationProfile //should never read from this unless edit mode is true
    /**
     * Drives both the Save menu item and the unsaved-changes prompt; it is never reset to false
     * once set.
     */
    var dirty = false // = true if data has changed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_location)

        // An empty extra means add mode; any other value is parsed as a LocationProfile.
        val locationJson = intent.getStringExtra("INTENT_EXTRA_LOCATION_OBJ")
        if (locationJson.isEmpty()) {
            title = "Add Location"
        } else {
            m_IsEditMode = true
            locItem = Gson().fromJson(locationJson, LocationProfile::class.java)
            if (this::locItem.isInitialized) {
                val editText = findViewById<EditText>(R.id.textViewLocationName)
                // The prefill happens before the watcher below is attached, so loading the stored
                // title does not mark the screen dirty.
                editText.setText(locItem.title)
            }
        }
        findViewById<EditText>(R.id.textViewLocationName).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                dirty = true
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Only this callback calls invalidateOptionsMenu, which makes onCreateOptionsMenu run
            // again and show the Save item.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                dirty = true
                invalidateOptionsMenu()
            }

        })
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Validates and submits the name; the outcome is handled later by locationInfoUpdatedReceiver.
     */
    private fun doSave() {
        if (UserModel.isUpdatingLocations()) {
            //ignore double tapping of button or continue if already running
            return
        }
        hideKeyboard(findViewById<EditText>(R.id.textViewLocationName))

        val text:String = findViewById<EditText>(R.id.textViewLocationName).text.toString()

        // The trimmed name is capped at 255 characters, so a 300-character name keeps its first
        // 255 and "  Garage  " becomes "Garage" with length 6.
        var len = text.trim().count().coerceAtMost(255)

        val new_text = text.trim().substring(0, len)

        // Input made only of spaces trims to nothing, so a warning shows and no request is made.
        if (new_text.count() == 0) {
            ChocoBar.builder().setActivity(this).setText("You must specify a name for the location").setDuration(0).orange().show()
        } else {
            // Writes the trimmed text back so the field shows exactly what is sent.
            findViewById<EditText>(R.id.textViewLocationName).setText(new_text)
            val progressBar = findViewById<ProgressBar>(R.id.progressBarLocations)
            // Stays visible until the receiver hides it on any result.
            progressBar.visibility = View.VISIBLE
            UserModel.createLocation(new_text)
        }
    }


    /**
     * Reads "isSuccess" and "ret" as strings: only the text "true" counts as success, and ret is
     * parsed to an Int. A successful ret of 1 returns RESULT_OK with a list-updated extra and
     * closes the screen. Any other successful code besides -303 only hides the progress bar.
     */
    var locationInfoUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val progressBar = findViewById<ProgressBar>(R.id.progressBarLocations)

            progressBar.visibility = View.INVISIBLE

            val isSuccess = intent.getStringExtra("isSuccess").toBoolean()
            val ret = intent.getStringExtra("ret").toInt()

            if (isSuccess) {
                if (ret == 1) {
                    val data: Intent = Intent()
                    data.putExtra("LOCATION_LIST_UPDATED_ACTIVITY_RESULT", "")

                    setResult(Activity.RESULT_OK, data);
                    finish()
                } else if (ret == -303) {
                    // server reports a duplicate location title
                    ChocoBar.builder().setActivity(this@AddLocationActivity).setText("Location name already exists").setDuration(0).orange().show()
                }
            } else {
                // The failure message depends on whether the app reports internet access.
                if (ToteScanApp.hasInternet()) {
                    ChocoBar.builder().setActivity(this@AddLocationActivity).setText("Location information could not be saved at this time. Please try again.").setDuration(0).red().show()
                } else {
                    ChocoBar.builder().setActivity(this@AddLocationActivity).setText("This action requires an internet connection").setDuration(0).red().show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so results that arrive while the screen is
        // paused are not delivered to it.
        NotificationCenter.addObserver(this, NotificationType.LocationInfoUpdated, locationInfoUpdatedReceiver)
    }

    override fun onPause() {
        super.onPause()
        NotificationCenter.removeObserver(this, locationInfoUpdatedReceiver)
    }

    private fun showNeedsInternet() {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Back is swallowed while a request runs. With unsaved changes it opens the prompt
            // instead. Otherwise it falls through to return false, so the event is not consumed
            // here.
            android.R.id.home -> {
                if (UserModel.isUpdatingLocations()) {
                    //ignore hitting back if already running
                    return true
                }
                if (dirty == true) {
                    showSaveYesDialog()
                    return true
                }
            }
            // Id 0 is the Save item added in onCreateOptionsMenu.
            0 -> {
                if (dirty == true) {
                    doSave()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // The Save item uses id 0, which onOptionsItemSelected matches. Without changes the menu
        // is cleared, so no Save item shows.
        if (dirty == true) {
            menu?.add(0, 0, 0, "Save")!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            menu?.clear()
        }
        return true
    }


    /**
     * YES runs doSave and leaves the screen open until the receiver sees ret 1. NO closes it and
     * drops the edits.
     */
    private fun showSaveYesDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle("Unsaved Changes");

        builder.setMessage("You have unsaved changes. Do you want to save them now?");
        val dialog: AlertDialog
        val dialogClickListener = object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, btn: Int) {
                when (btn) {

                    DialogInterface.BUTTON_POSITIVE -> {
                        doSave()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        finish()
                    }
                }
            }
        }
        builder.setPositiveButton("YES", dialogClickListener);
        builder.setNegativeButton("NO", dialogClickListener);

        val onCancelClicked = fun() {
           if (!UserModel.isUpdatingLocations())
            super.onBackPressed()
        }

        dialog = builder.create();
        dialog.setCancelable(false);
        // Touching outside the dialog cancels it, and the cancel listener below closes the screen
        // without saving.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(object: DialogInterface.OnCancelListener{
            override fun onCancel(di: DialogInterface) {
                finish()
            }
        })
        dialog.show();
    }

}

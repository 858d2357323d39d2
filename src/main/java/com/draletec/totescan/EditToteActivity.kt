/*
 * Lets the user edit one tote's title, location, profile and private flag, then save it to the
 * server. The tote arrives as JSON in an intent extra and is parsed into toteItem. Every edit is
 * written straight into that object, sets dirty and rebuilds the options menu. The Save menu item
 * or the unsaved-changes dialog calls doSave, which hands toteItem to TotesModel and shows a
 * progress bar. The outcome comes back as a ToteInfoUpdated notification, handled only while the
 * activity is resumed, which either returns the edited tote as JSON to the caller or reports the
 * failure.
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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.draletec.totescan.Model.TotesModel
import com.draletec.totescan.Model.UserModel
import com.pd.chocobar.ChocoBar

class EditToteActivity : AppCompatActivity() {
    /**
     * Parsed in onCreate before any listener is attached, so every handler can read it. Edits
     * change this object in place, and it is what gets sent and returned.
     */
    lateinit var toteItem : Results
    /**
     * Set by any edit and never cleared. It decides whether the Save item is shown and whether
     * leaving through the home button asks about unsaved changes.
     */
    var dirty : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_tote)

        // Location and profile are picked in separate list screens, and their results are matched
        // by request code in onActivityResult.
        findViewById<TextView>(R.id.textViewEditToteLocation).setOnClickListener {
            val editToteLocationIntent = Intent(this, LocationsListActivity::class.java)
            startActivityForResult(editToteLocationIntent, TOTE_LOCATION_ACTIVITY_REQUEST_CODE)
        }
        findViewById<TextView>(R.id.textViewEditToteProfile).setOnClickListener {
            val editProfileIntent = Intent(this, ProfilesListActivity::class.java)
            startActivityForResult(editProfileIntent, PROFILE_LIST_SELECTED_ACTIVITY_REQUEST_CODE)
        }

        val toteInfo = intent.getStringExtra("INTENT_EXTRA_TOTE_ITEM_OBJ")
        // The same extra key is used when handing the edited tote back in toteInfoUpdatedReceiver.
        toteItem = Gson().fromJson(toteInfo, Results::class.java)

        // The fields are filled before the text watcher and the switch listener are attached
        // below, so loading the stored values does not mark the tote dirty.
        findViewById<EditText>(R.id.textViewEditToteTitle).setText(toteItem.title)
        findViewById<TextView>(R.id.textViewEditToteLocation).setText(toteItem.location)
        findViewById<TextView>(R.id.textViewEditToteProfile).setText(toteItem.proftitle)
        // The private flag is stored as 1 or 0 and read through .boolean. The unlocked icon is
        // hidden whenever the tote is private.
        findViewById<Switch>(R.id.switchEditTotePrivate).setChecked(toteItem.private.boolean)
        if(toteItem.private.boolean){
            findViewById<ImageView>(R.id.imageViewEditToteUnlocked).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.imageViewEditToteUnlocked).visibility = View.VISIBLE
        }

        findViewById<EditText>(R.id.textViewEditToteTitle).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
               // Rebuilding the menu here makes the Save item appear on the first keystroke.
               dirty = true
                invalidateOptionsMenu()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Copies the finished text into toteItem so that a save sends the current title.
                toteItem.title = findViewById<EditText>(R.id.textViewEditToteTitle).text.toString()
                dirty = true
            }
        })

        findViewById<Switch>(R.id.switchEditTotePrivate).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                // Keeps the 1/0 encoding used by toteItem.private and mirrors the icon rule
                // applied in onCreate.
                toteItem.private = 1
                findViewById<ImageView>(R.id.imageViewEditToteUnlocked).visibility = View.INVISIBLE
            } else {
                toteItem.private = 0
                findViewById<ImageView>(R.id.imageViewEditToteUnlocked).visibility = View.VISIBLE
            }
            dirty = true
            invalidateOptionsMenu()
        }

        UserModel.refreshInfo()
    }

    private fun hideKeyboard(v: View) {
        val imm :InputMethodManager = v.context.getSystemService(Context. INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)

    }

    var toteInfoUpdatedReceiver : BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The progress bar shown by doSave is hidden on either outcome.
            findViewById<ProgressBar>(R.id.progressBarEditTote).visibility = View.INVISIBLE
            val isSuccessString = intent.getStringExtra("isSuccess")
            // A missing extra counts as a failure
            val isSuccess = java.lang.Boolean.valueOf(isSuccessString)
            if (isSuccess){
                runOnUiThread(Runnable {
                    kotlin.run {
                        val v = window.decorView.rootView
                        // On success, the tote with all local edits is serialized back under the
                        // same key and returned as RESULT_OK, so the caller receives the saved
                        // state.
                        val toteItemObj = Gson().toJson(toteItem)
                        val intent = Intent()
                        intent.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", toteItemObj)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                })
            } else {
                runOnUiThread(Runnable {
                    kotlin.run {
                        // On failure, the user is told and the screen closes without setting a
                        // result, so the edits are dropped.
                        ToteScanApp.showInfoToast("We were unable to save the information. Please try again")
                        finish()
                    }
                })
            }
        }
       }

    override fun onResume()
    {
        super.onResume()
        // Observing only between onResume and onPause ties the receiver to the visible activity.
        // The removal in onPause must stay paired with this call.
        NotificationCenter.addObserver(this, NotificationType.ToteInfoUpdated, toteInfoUpdatedReceiver)
    }
    override fun onPause()
    {
        NotificationCenter.removeObserver(this, toteInfoUpdatedReceiver)
        super.onPause()
    }

    fun doSave(){
        // Closes the soft keyboard opened by the title field before the save starts.
        hideKeyboard(findViewById<EditText>(R.id.textViewEditToteTitle))

        // With no connection nothing is sent and dirty stays set, so the user can retry from the
        // Save item.
        if (ToteScanApp.hasInternet()) {
            TotesModel.updateToteInfo(toteItem)
            // Stays visible until toteInfoUpdatedReceiver reports the result.
            findViewById<ProgressBar>(R.id.progressBarEditTote).visibility = View.VISIBLE
        }
        else {
            ChocoBar.builder().setActivity(this).setText("This action requires an internet connection").setDuration(0).orange().show()
        }
    }

    private fun showSaveYesDialog() {
        val builder =
            AlertDialog.Builder(this)
        builder.setTitle("Unsaved Changes")
        builder.setMessage("You have unsaved changes. Do you want to save them now?")

        // YES only starts the save, and the activity closes later, when toteInfoUpdatedReceiver
        // gets the outcome. NO closes the screen at once and drops the edits.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    doSave()
                }
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
        }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(true)
        // Any cancellation of the dialog also closes the screen without saving.
        alertDialog.setOnCancelListener {
            finish()
        }
        alertDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return when (item.getItemId()) {
            // With changes pending, the up action is consumed and the dialog decides what happens.
            // Otherwise, returning false lets the default up navigation run.
            android.R.id.home -> {
                if (dirty) {
                    showSaveYesDialog()
                    true
                }
                else {
                    false
                }
            }
            // Id 0 is the Save item added in onCreateOptionsMenu.
            0 -> {
                if (dirty) {
                    doSave()
                }
                false
            }
            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // This runs again after each invalidateOptionsMenu call, so the Save item appears once
        // dirty becomes true. While there are no changes the menu is emptied.
        if (dirty) {
            val item : MenuItem ?= menu?.add(Menu.NONE, 0, Menu.NONE, "Save")
            item!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
            menu?.clear()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (requestCode == TOTE_LOCATION_ACTIVITY_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                val locationStr = data?.getStringExtra("TOTE_LOCATION_ACTIVITY_RESULT")!!
                // The list's management entry opens the locations manager instead of selecting a location
                if (locationStr == "(Manage Locations)") {
                    // Choosing the management entry leaves the tote's location unchanged and opens
                    // ManageLocationsActivity.
                    val manageLocationsIntent = Intent(applicationContext, ManageLocationsActivity::class.java)
                    startActivity(manageLocationsIntent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }

                else runOnUiThread {
                    // Reselecting the location that is already set leaves dirty untouched, so it
                    // does not offer a save.
                    if (locationStr != toteItem.location) {
                        dirty = true
                        invalidateOptionsMenu()
                        toteItem.location = locationStr;
                        findViewById<TextView>(R.id.textViewEditToteLocation).setText(toteItem.location)
                    }
                }
            }
        }
        else
            if (requestCode == PROFILE_LIST_SELECTED_ACTIVITY_REQUEST_CODE) {
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    // The title is what the user sees, while the id is what links the tote to its
                    // profile, so both are replaced together.
                    val profStr = data?.getStringExtra("PROFILE_LIST_SELECTED_ACTIVITY_RESULT")
                    val profIDStr = data?.getStringExtra("INTENT_EXTRA_PROFILE_ID")

                    runOnUiThread {
                        // The comparison is case-sensitive, so "Home" against "home" counts as a
                        // change.
                        if (!profStr.equals(toteItem.proftitle, ignoreCase = false)) {
                            dirty = true
                            invalidateOptionsMenu()
                            toteItem.proftitle = profStr!!;
                            toteItem.profile_uuid = profIDStr!!;
                            findViewById<TextView>(R.id.textViewEditToteProfile).setText(toteItem.proftitle)
                        }
                    }
                }
            }
    }
}

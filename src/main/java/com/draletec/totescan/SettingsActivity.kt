/*
 * Builds a settings screen as one flat list of typed rows (section headers and action rows), hands
 * it to SettingsListAdapter, and routes each row tap by its type to another screen, a share
 * chooser or a confirmation dialog. The list mList is shared by the adapter and the activity;
 * after creation the activity only edits the text of the link/unlink row in place and then asks
 * the adapter to redraw. The Alexa-unlinking and user-info receivers are registered in onResume
 * and removed in onPause, so they only act while the screen is in the foreground. Choosing an
 * active profile leaves through startActivityForResult and returns through onActivityResult, which
 * stores the choice in UserModel and redraws the list.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.UserModel
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_ABOUT
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_EMAIL
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_INVENTORY
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_MY_LABELS
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_SECTION
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT
import com.draletec.totescan.SettingsListAdapter.Companion.VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND
import com.pd.chocobar.ChocoBar

class SettingsActivity : BaseActivity() {
    /**
     * A getter that calls findViewById on every access, so it only returns the list after
     * setContentView in onCreate; the receivers, onResume and onActivityResult all run after that.
     */
    private val recyclerViewSettings: RecyclerView get() = findViewById(R.id.recyclerViewSettings)
    /**
     * Row order here is display order, and the tap handler indexes this same list with the
     * adapter's position, so positions must keep matching these indices.
     */
    private val mList: MutableList<SettingsItems> = ArrayList()

    val EXTRA_LAUNCH_SOURCE = "extra_launch_source"
    /**
     * Redraws every row without touching mList, so any text stored in mList stays as it was; only
     * what the adapter produces at bind time can change.
     */
    var userInfoUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            recyclerViewSettings.adapter?.notifyDataSetChanged()
        }
    }
    /**
     * Relabels first and redraws second; in the other order the redraw would still show the old
     * link/unlink text.
     */
    var alexaUnlinkingResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateAlexaListItem()
            recyclerViewSettings.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Rows are appended in the order shown, with each section header placed before its rows. A new
     * tappable row needs both an entry here and a branch in the tap handler's when.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "ACCOUNT INFORMATION"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_EMAIL,
                "Email:"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_MY_LABELS,
                "My ToteScan labels"
            )
        )

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "ACCOUNT PROFILES"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE,
                "Active Profile:"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES,
                "Manage Profiles"
            )
        )

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "MANAGE LOCATIONS"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS,
                "Custom Locations"
            )
        )

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "ACCOUNT LINKING"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO,
                "Using ToteScan with Alexa"
            )
        )
        // The label is set from the linked state when the screen is created. Later it is changed
        // by updateAlexaListItem on each resume and when the unlinking response arrives.
        if (UserModel.IsAlexaLinked()) {
            mList.add(
                SettingsItems(
                    VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK,
                    "Unlink your Amazon Alexa"
                )
            )
        }
        else {
            mList.add(
                SettingsItems(
                    VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK,
                    "Link with Amazon Alexa"
                )
            )
        }

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "INVENTORY"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_INVENTORY,
                "Request inventory by email"
            )
        )

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "TRANSFER TOTES TO OTHERS"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES,
                "Transfer Totes"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES,
                "Receive Totes"
            )
        )

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "TELL A FRIEND"
            )
        )
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND,
                "Tell others about ToteScan\u2122"
            )
        )

        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SECTION,
                "ABOUT"
            )
        )

        // If the lookup throws NameNotFoundException, the exception is caught and the About row is
        // still added, with version unchanged from its initial value.
        var version = ""
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionName
        } catch (e:PackageManager.NameNotFoundException) {

        }
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_ABOUT,
                "Version $version"
            )
        )
        // This row is given no label text here; how it looks is left to the adapter's view for
        // this type.
        mList.add(
            SettingsItems(
                VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT,
                ""
            )
        )

        // Vertical list with a divider drawn between rows; the layout manager and decoration are
        // set before the adapter is attached.
        val manager = LinearLayoutManager(this)
        recyclerViewSettings.layoutManager = manager
        recyclerViewSettings.addItemDecoration(DividerItemDecoration(recyclerViewSettings.context, DividerItemDecoration.VERTICAL))
        val adapter = SettingsListAdapter(recyclerViewSettings, mList)
        recyclerViewSettings.adapter = adapter

        // Every tap first checks connectivity. Offline, no row acts, not even rows that only open
        // another screen; a warning bar is shown instead.
        adapter.setOnSettingsItemClickedListener( object : SettingsListAdapter.OnSettingsItemClickedListener {
            override fun onSettingsItemClicked(position: Int) {
                if (ToteScanApp.hasInternet()) {
                    // Section headers return early, so tapping them does nothing even when online.
                    val itemType = mList[position].type
                    if (itemType == VIEW_ITEM_TYPE_SETTINGS_SECTION) {
                        return
                    }

                    when (itemType) {
                        VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES -> {
                            val intent = Intent(recyclerViewSettings.context, ManageProfilesActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        VIEW_ITEM_TYPE_SETTINGS_MY_LABELS -> {
                            val intent = Intent(recyclerViewSettings.context, MyLabelsListActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        // The choice reads the linked state from UserModel at tap time, not the
                        // row's label, so a stale label still leads to the right action.
                        VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK -> {
                            if (!UserModel.IsAlexaLinked()) {
                                val intent = Intent(recyclerViewSettings.context, AlexaLinkOneActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            }
                            else {
                                showUnlinkAlexaDialog()
                            }
                        }
                        VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO -> {
                            val intent = Intent(recyclerViewSettings.context, AlexaInfoActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        VIEW_ITEM_TYPE_SETTINGS_ABOUT -> {
                            val intent = Intent(recyclerViewSettings.context, AboutActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        // The only branch that waits for a result. The reply arrives in
                        // onActivityResult under the same request code.
                        VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE -> {
                            val intent = Intent(recyclerViewSettings.context, ProfilesListActivity::class.java)
                            startActivityForResult(intent, PROFILE_LIST_SELECTED_ACTIVITY_REQUEST_CODE)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS -> {
                            val intent = Intent(recyclerViewSettings.context, ManageLocationsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        VIEW_ITEM_TYPE_SETTINGS_INVENTORY -> {
                            val intent = Intent(recyclerViewSettings.context, SettingsGenerateInventoryActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES -> {

                            val intent = Intent(
                                recyclerViewSettings.context,
                                TranferTotesProfilePickerActivity::class.java
                            )
                            // Send and receive open the same picker screen and differ only in this
                            // boolean extra: true here, false in the receive branch.
                            intent.putExtra("INTENT_EXTRA_TOTE_TRANSFER_SEND", true)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES -> {
                            val intent = Intent(
                                recyclerViewSettings.context,
                                TranferTotesProfilePickerActivity::class.java
                            )
                            intent.putExtra("INTENT_EXTRA_TOTE_TRANSFER_SEND", false)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        // Any exception thrown while building or starting the share chooser is
                        // caught, and the tap then ends with no message.
                        VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND -> {
                            try {
                                val shareIntent = Intent(
                                    Intent.ACTION_SEND
                                )
                                shareIntent.type = "text/plain"
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ToteScan app")
                                var shareText = "\nThis app is great to help you organize your storage totes and other containers\n\n"
                                shareText += "https://play.google.com/store/apps/details?id=the.package.id \n\n"
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                                startActivity(Intent.createChooser(shareIntent, "choose one"))
                            } catch (e: Exception) {
                            }
                        }
                        VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT -> {
                            showSignOutConfirmDialog()
                        }
                        else -> {

                        }
                    }
                }
                else {
                    // This bar replaces the action for every row type, section headers included,
                    // because the header check sits inside the online branch.
                    ChocoBar.builder().setActivity(this@SettingsActivity)
                        .setText("An internet connection is required for that action")
                        .setDuration(0)
                        .orange()
                        .show()
                }
            }
        })
    }

    /**
     * Finds the first row of the link/unlink type and sets its text from the current linked state.
     * Because forEachIndexed is inline, the return exits this whole function after that first
     * match. With no such row, nothing changes. It does not notify the adapter; both callers
     * redraw afterwards.
     */
    fun updateAlexaListItem() {
        mList.forEachIndexed { index, element ->
            if (mList[index].type == VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK) {
                if (UserModel.IsAlexaLinked()) {
                    mList[index].text = "Unlink your Amazon Alexa"
                }
                else {
                    mList[index].text = "Link with Amazon Alexa"
                }
                return
            }
        }
    }

    /**
     * The row is not relabelled here. In this class it changes on the AlexaUnlinkingResponse
     * notification or on the next resume.
     */
    private fun doAlexaUnlink() {
        UserModel.unlinkAlexa()
    }

    /**
     * YES starts the unlink, and NO only closes the dialog. The dialog's cancelable setting
     * depends on call order: setCanceledOnTouchOutside(true) after setCancelable(false) makes the
     * dialog cancelable again, so Back or a touch outside cancels it.
     */
    private fun showUnlinkAlexaDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Unlink Alexa?")
        builder.setMessage("Are you sure you want to unlink your Alexa device from your ToteScan account?")
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE ->              //Yes button clicked
                        doAlexaUnlink()
                    DialogInterface.BUTTON_NEGATIVE -> {

                    }// No button clicked
                }
            }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setOnCancelListener(
            DialogInterface.OnCancelListener {
                // Cancelling the dialog closes the whole settings screen, not just the dialog. The
                // YES and NO buttons dismiss it without cancelling, so they do not reach this
                // listener.
                finish()
            })

        alertDialog.show()
    }

    /**
     * Unlike the unlink dialog, setCancelable(false) is called last here, so Back and outside
     * touches do not close this dialog; only YES or NO do.
     */
    private fun showSignOutConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Sign Out?")
        builder.setMessage("Are you sure you want to sign out of the ToteScan app?")
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {            //Yes button clicked
                        // The flag is set before signOut is called, so it is already true while
                        // signOut runs.
                        ToteScanApp.doLogout = true
                        ToteScanApp.signOut()

                        // In-memory tote items are cleared before the start screen is launched.
                        ToteItemsModel.clear()

                        val logoutIntent = Intent(applicationContext, StartActivity::class.java)
                        // CLEAR_TASK with NEW_TASK starts StartActivity as the root of a fresh
                        // task and removes this screen and the others in the task, so Back cannot
                        // return to settings after sign-out.
                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        logoutIntent.putExtra("logout", true)
                        startActivity(logoutIntent)
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {

                    }// No button clicked
                }
            }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(false)
        // Empty cancel listener; after the setCancelable(false) call just above, a cancel from
        // Back or an outside touch does not happen.
        alertDialog.setOnCancelListener(
            DialogInterface.OnCancelListener {
            })

        alertDialog.show()
    }

    /**
     * Observers are added here and removed in onPause. The two calls must stay paired so that each
     * resume registers once and each pause unregisters.
     */
    override fun onResume() {
        super.onResume()
        // Linking happens on other screens, so the link/unlink row is relabelled on return.
        updateAlexaListItem()
        recyclerViewSettings.adapter?.notifyDataSetChanged()

        NotificationCenter.addObserver(this, NotificationType.AlexaUnlinkingResponse, alexaUnlinkingResponseReceiver);

        NotificationCenter.addObserver(this, NotificationType.UserInfoUpdatedResponse, userInfoUpdatedReceiver)
    }

    override fun onPause() {
        super.onPause()

        NotificationCenter.removeObserver(this, alexaUnlinkingResponseReceiver)

        NotificationCenter.removeObserver(this, userInfoUpdatedReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This request code is the one the active-profile row passes to startActivityForResult; the
        // two must stay equal.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PROFILE_LIST_SELECTED_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val profileName = data?.getStringExtra("PROFILE_LIST_SELECTED_ACTIVITY_RESULT")
                val profileId = data?.getStringExtra("INTENT_EXTRA_PROFILE_ID")

                // Both extras are force-unwrapped, so a RESULT_OK reply must carry both the
                // profile name and the profile id, or a NullPointerException is thrown here.
                UserModel.setActiveProfile(profileId!!, profileName!!)

                // mList is not edited here; only a redraw of all rows is requested, after
                // UserModel has been updated.
                val adapter: SettingsListAdapter = recyclerViewSettings.adapter as SettingsListAdapter
                adapter.notifyDataSetChanged()
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // do nothing
            }
        }
    }
}

/*
 * Shows the user's profiles in a RecyclerView and lets them be deleted by swiping left, with
 * adding and editing done in EditAddProfileActivity. ProfilesUserInfoUpdatedReceiver fills the
 * activity's parallel name and ID lists and replaces the adapter on each "gu" response. A swipe
 * detaches and reattaches the ItemTouchHelper so the row returns to place, and it sends
 * UserModel.deleteProfileById only when online and UserModel is not already updating profiles. The
 * receiver is registered only between onResume and onPause. UserModel.isUpdatingProfiles() also
 * blocks adding, back and up navigation.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.draletec.totescan.Model.UserModel

/**
 * Lists the user's profiles. Swiping left deletes one and the menu adds one. Rows only arrive
 * through ProfilesUserInfoUpdatedReceiver after UserModel.refreshInfo().
 */
class ManageProfilesActivity : BaseActivity(), ManageProfilesAdapter.OnProfilesItemClickedListener {
    /**
     * Assigned in onCreate before any swipe can happen; the swipe callback uses this same field to
     * detach and reattach itself.
     */
    lateinit var itemTouchHelper: ItemTouchHelper

    override fun onProfilesItemClicked(profObj: UserInfoProfile) {

    }

    private fun showDeleteConfirmDialog() {
    }



    private fun showNeedsInternet() {

    }

    /**
     * Kept in the same order as the adapter rows (userInfo.profiles), so a row position indexes
     * the matching entry; the receiver clears and refills both lists on each "gu".
     */
    val mProfileNameArray = mutableListOf<String>()
    val mProfileIDArray = mutableListOf<String>()
    /**
     * Stays -1 until a swipe; the receiver's successful "dp" handling removes this index from both
     * lists.
     */
    var mSelectedProfileIdx = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_profiles)
        // The pull gesture is turned off, so the layout serves only as a spinner: it is switched
        // on whenever refreshInfo is requested and switched off by the receiver.
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isEnabled = false

            findViewById<RecyclerView>(R.id.manage_profiles_recycler_view).layoutManager =
                LinearLayoutManager(this)

            itemTouchHelper =
                ItemTouchHelper(object : SwipeToDeleteCallback(this, ItemTouchHelper.LEFT) {
                    override fun onSwiped(
                        viewHolder: RecyclerView.ViewHolder,
                        direction: Int
                    ) {
                        if (ToteScanApp.hasInternet()) {
                            // While profiles are being updated, the swipe is undone and no request
                            // is sent.
                            if (UserModel.isUpdatingProfiles()) {
                                itemTouchHelper.attachToRecyclerView(null)
                                itemTouchHelper.attachToRecyclerView(
                                    findViewById<RecyclerView>(
                                        R.id.manage_profiles_recycler_view
                                    )
                                )
                            } else {
                                val _adapter = findViewById<RecyclerView>(
                                    R.id.manage_profiles_recycler_view
                                ).adapter as ManageProfilesAdapter

                                // Re-attaching restores the swiped row
                                itemTouchHelper.attachToRecyclerView(null)
                                itemTouchHelper.attachToRecyclerView(
                                    findViewById<RecyclerView>(
                                        R.id.manage_profiles_recycler_view
                                    )
                                )

                                // The row's position indexes the ID list, e.g. swiping the third
                                // row gives 2 and deletes mProfileIDArray[2]; it is also stored
                                // for the receiver's later removal.
                                mSelectedProfileIdx = viewHolder.adapterPosition
                                val profID = mProfileIDArray[mSelectedProfileIdx]

                                // The result comes back as a ProfileInfoUpdated broadcast with
                                // rtType "dp".
                                UserModel.deleteProfileById(profID)
                            }
                        } else {
                            // Nothing is deleted offline, so the swiped row is put back.
                            itemTouchHelper.attachToRecyclerView(null)
                            itemTouchHelper.attachToRecyclerView(
                                findViewById<RecyclerView>(
                                    R.id.manage_profiles_recycler_view
                                )
                            )
                            showNeedsInternet()
                        }
                    }
                })
            itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.manage_profiles_recycler_view))
        // The first load is requested here, before onResume registers the receiver.
        UserModel.refreshInfo()


        // The spinner stays on until ProfilesUserInfoUpdatedReceiver.onReceive stops it.
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = true

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EditAddProfileActivity is started with this request code both from the add menu and from
        // row taps. Reload only when that screen returns RESULT_OK.
        if (requestCode == PROFILE_LIST_UPDATED_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = true
                UserModel.refreshInfo()

            }
        }
    }

    /**
     * One receiver instance serves both notification types, so the single removeObserver call in
     * onPause removes it.
     */
    var userInfoUpdatedReceiver: BroadcastReceiver = ProfilesUserInfoUpdatedReceiver(this)

    override fun onResume() {
        super.onResume()
        NotificationCenter.addObserver(
            this,
            NotificationType.UserInfoUpdatedResponse,
            userInfoUpdatedReceiver
        )
        // Delete results (dp) come as ProfileInfoUpdated.
        NotificationCenter.addObserver(this, NotificationType.ProfileInfoUpdated, userInfoUpdatedReceiver)

    }

    override fun onPause() {
        NotificationCenter.removeObserver(this, userInfoUpdatedReceiver)
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.manage_profiles_add_menu_option -> {
                // While updating, the tap is still consumed (true is returned) but nothing opens.
                if (!UserModel.isUpdatingProfiles()) {
                    if (ToteScanApp.hasInternet()) {
                        val intent = Intent(
                            findViewById<RecyclerView>(R.id.manage_profiles_recycler_view).context,
                            EditAddProfileActivity::class.java
                        )
                        // An empty string is passed here, while row taps pass the profile as Gson
                        // JSON; that is the only difference between the two launches of
                        // EditAddProfileActivity.
                        intent.putExtra("INTENT_EXTRA_PROFILE_OBJ", "")
                        startActivityForResult(intent, PROFILE_LIST_UPDATED_REQUEST_CODE)

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else {
                        showNeedsInternet()
                    }
                }
                true
            }
            android.R.id.home -> {
                // Returning false lets up navigation close the screen when not busy
                UserModel.isUpdatingProfiles()
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Back does nothing while a profile update is running.
     */
    override fun onBackPressed() {
        if (!UserModel.isUpdatingProfiles()) {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.manageprofilesmenu, menu)

        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Up navigation finishes the screen without checking isUpdatingProfiles.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }


}

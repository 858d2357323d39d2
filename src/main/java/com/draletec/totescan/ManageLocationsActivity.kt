/*
 * Shows the user's locations in a list where a left swipe asks the server to delete one, and an
 * add menu item opens AddLocationActivity for a result. The activity owns two parallel lists of
 * names and ids plus the swiped index. UserInfoUpdatedReceiver fills those lists on each reload
 * and reads the index after a delete, so these fields are public. Every change goes through
 * UserModel: onCreate, a successful add and most delete results call refreshInfo, and the receiver
 * rebuilds the adapter and stops the spinner. While UserModel reports locations being updated,
 * swipes, add, up and back are held back.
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
import com.pd.chocobar.ChocoBar

class ManageLocationsActivity : BaseActivity(), ManageLocationsAdapter.OnLocationsItemClickedListener {

    /**
     * Assigned in onCreate right after the swipe callback is built; the callback only reads it
     * later, when a swipe actually fires.
     */
    lateinit var itemTouchHelper: ItemTouchHelper
    var userInfoUpdatedReceiver: BroadcastReceiver = UserInfoUpdatedReceiver(this)
    /**
     * Parallel to mIDArray: index i in both lists holds the title and id shown at adapter position
     * i, as rebuilt by the receiver's reload.
     */
    val mNameArray = mutableListOf<String>()
    val mIDArray = mutableListOf<String>()
    /**
     * Position of the last swiped row, -1 before any swipe; the receiver removes this index from
     * both lists when the server confirms the delete.
     */
    var mSelectedIdx = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_locations)

        // setup swipe refresh to be disabled
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isEnabled = false

        // setup recycler view
        val viewManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.manage_locations_recycler_view).apply {
            layoutManager = viewManager
        }

        // Every branch detaches and reattaches the helper, which brings the swiped row back into
        // view, so a row is never removed locally; the list only changes when a later reload
        // rebuilds the adapter.
        val swipeHandlerSimple = object : SwipeToDeleteCallback(this, ItemTouchHelper.LEFT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (ToteScanApp.hasInternet()) {
                    if (UserModel.isUpdatingLocations()) {
                        // don't do any kind of swipe actions
                        itemTouchHelper.attachToRecyclerView(null)
                        itemTouchHelper.attachToRecyclerView(findViewById(R.id.manage_locations_recycler_view))
                    } else {
                        val adapter = findViewById<RecyclerView>(R.id.manage_locations_recycler_view).adapter as ManageLocationsAdapter
                        itemTouchHelper.attachToRecyclerView(null)
                        itemTouchHelper.attachToRecyclerView(findViewById(R.id.manage_locations_recycler_view))
                        // The index is kept for the receiver. For example, swiping the third row
                        // sends mIDArray[2] and mNameArray[2] to UserModel, and on success entry 2
                        // is dropped from both lists.
                        mSelectedIdx = viewHolder.adapterPosition
                        val locID = mIDArray[mSelectedIdx]
                        val title = mNameArray[mSelectedIdx]
                        UserModel.deleteLocationById(locID,title)
                    }
                } else {
                    // Nothing is deleted offline, so the swiped row is put back.
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById(R.id.manage_locations_recycler_view))
                    showNeedsInternet()
                }
            }
        }

        itemTouchHelper = ItemTouchHelper(swipeHandlerSimple)
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.manage_locations_recycler_view))

        // start loading activity
        UserModel.refreshInfo()
        // Pulling is disabled above, so the spinner serves only as a loading indicator; the
        // receiver turns it off when a notification arrives.
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        swipeRefreshLayout.isRefreshing = true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.managelocationsmenu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is the request code used when starting AddLocationActivity from the add menu option.
        if (requestCode == LOCATION_LIST_UPDATED_REQUEST_CODE) { // location added
            // Only a successful add starts a reload; a cancelled AddLocationActivity leaves the
            // list as it is.
            if (resultCode == RESULT_OK) {
                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                swipeRefreshLayout.isRefreshing = true
                UserModel.refreshInfo()
                ChocoBar.builder().setActivity(this)
                    .setText("Location was added successfully")
                    .setDuration(0)
                    .green()
                    .show()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Both notification types go to the same receiver, which tells them apart by the rtType
        // extra rather than by type.
        NotificationCenter.addObserver(this, com.draletec.totescan.NotificationType.UserInfoUpdatedResponse, userInfoUpdatedReceiver)
        // Delete results (dl) come as LocationInfoUpdated.
        NotificationCenter.addObserver(this, NotificationType.LocationInfoUpdated, userInfoUpdatedReceiver)
    }

    override fun onPause() {
        // Pairs with the two registrations in onResume, removing the receiver for both
        // notification types at once.
        NotificationCenter.removeObserver(this, userInfoUpdatedReceiver)
        super.onPause()
    }

    private fun showNeedsInternet() {

    }

    private fun showDeleteConfirmDialog() {

    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Returning false lets the default up handling run, which ends in
                // onSupportNavigateUp and finish(); returning true consumes the tap while
                // locations are updating.
                if (!UserModel.isUpdatingLocations()) {
                    return false
                }
                return true // back button should not effect if isupdating
            }
            R.id.manage_locations_add_menu_option -> {
                // While an update is in progress, the add tap is consumed and ignored.
                if (UserModel.isUpdatingLocations()) {
                } else {
                    if (ToteScanApp.hasInternet()) {
                        val intent = Intent(findViewById<RecyclerView>(R.id.manage_locations_recycler_view).context, AddLocationActivity::class.java)
                        // An empty location extra is passed. The request code is the one
                        // onActivityResult checks before it reloads after an add.
                        intent.putExtra("INTENT_EXTRA_LOCATION_OBJ", "")
                        startActivityForResult(intent, LOCATION_LIST_UPDATED_REQUEST_CODE)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else {
                        showNeedsInternet()
                    }
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // Back is ignored while locations are updating, which matches the up button.
        if (UserModel.isUpdatingLocations()) {
        } else {
            super.onBackPressed()
        }
    }

    override fun onLocationsItemClicked(profObj: LocationProfile) {

    }

}

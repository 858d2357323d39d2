/*
 * Reacts to user-info and location-update notifications for ManageLocationsActivity, reading the
 * outcome from the string extras isSuccess, ret and rtType. A delete result shows a banner and, in
 * most cases, asks UserModel for a fresh reload. A reload result rebuilds the activity's name and
 * id lists and a new adapter from UserModel's stored user info. The spinner is stopped on every
 * notification, and a failed request changes nothing else.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.draletec.totescan.Model.UserModel
import com.pd.chocobar.ChocoBar

/**
 * Handles UserInfoUpdatedResponse and LocationInfoUpdated: rtType "dl" is a delete result, "gu" is a
 * user info reload.
 */
class UserInfoUpdatedReceiver(private val activity: ManageLocationsActivity): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Stopped before any check, so even a blank rtType or a failed request ends the loading
        // indicator; the delete branches that reload turn it back on.
        swipeRefreshLayout.isRefreshing = false
        // Boolean.valueOf(String) is true only for "true" in any letter case; a missing or
        // different value counts as failure.
        val success: Boolean = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
        // ret must be present and numeric, or toInt throws before rtType is even checked.
        val ret = intent.getStringExtra("ret")!!.toInt()
        val rtType = intent.getStringExtra("rtType")

        if (rtType.isNullOrBlank()) return
        if (success) {
            // request succeeded
            if (rtType == "dl") {
                if (ret == 1) {
                    // successfully deleted location
                    activity.runOnUiThread {
                        ChocoBar.builder().setActivity(activity)
                                .setText("Location was deleted successfully")
                                .setDuration(0)
                                .green()
                                .show()
                        // Both removals use the same index, so names and ids stay aligned by
                        // position until the reload replaces them.
                        activity.mNameArray.removeAt(activity.mSelectedIdx)
                        activity.mIDArray.removeAt(activity.mSelectedIdx)
                        val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                        swipeRefreshLayout.isRefreshing = true
                        UserModel.refreshInfo()
                    }
                } else if (ret == -303) {
                    // The location is already gone on the server, so a reload is enough to bring
                    // the list in line.
                    activity.runOnUiThread {
                        // location doesn't exist
                        ChocoBar.builder().setActivity(activity)
                            .setText("Location doesn't exist")
                            .setDuration(0)
                            .red()
                            .show()
                        val swipeRefreshLayout =
                            activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                        swipeRefreshLayout.isRefreshing = true
                        UserModel.refreshInfo()
                    }
                } else if (ret == -304) {
                    // No reload is started here because the location still exists; the list stays
                    // as it is and the message stays up for 6000 ms.
                    activity.runOnUiThread {
                        // a tote is still at this location, it has to be moved first
                        ChocoBar.builder().setActivity(activity)
                            .setText("Location cannot be deleted. A tote is still using this location. " + "First move the tote(s) in this location, then try to delete the location")
                            .setDuration(6000)
                            .red()
                            .show()
                    }
                } else {
                    activity.runOnUiThread {
                        ChocoBar.builder().setActivity(activity)
                                .setText("Location was deleted successfully")
                                .setDuration(0)
                                .green()
                                .show()
                        val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                        swipeRefreshLayout.isRefreshing = true
                        UserModel.refreshInfo()
                    }
                }
            } else if (rtType == "gu") {
                // The lists are rebuilt in the order of userInfo.locations, which is also the
                // adapter's order, so row position i maps to mIDArray[i] in the swipe handler.
                val userInfo = UserModel.getUserInfo()
                activity.mNameArray.clear()
                activity.mIDArray.clear()
                for (item in userInfo.locations) {
                    activity.mNameArray.add(item.title)
                    activity.mIDArray.add(item.location_id)
                }
                // A new adapter is built on every reload instead of updating the old one.
                val adapter = ManageLocationsAdapter(activity.findViewById(R.id.manage_locations_recycler_view), userInfo.locations)
                activity.findViewById<RecyclerView>(R.id.manage_locations_recycler_view).adapter = adapter
                // Only the first reload adds the divider; later ones keep it.
                if (activity.findViewById<RecyclerView>(R.id.manage_locations_recycler_view).let { list -> (0 until list.itemDecorationCount).none { list.getItemDecorationAt(it) is DividerItemDecoration } })
                activity.findViewById<RecyclerView>(R.id.manage_locations_recycler_view).addItemDecoration(DividerItemDecoration(activity.findViewById<RecyclerView>(R.id.manage_locations_recycler_view).context,
                    DividerItemDecoration.VERTICAL))
                // Row taps reach this empty listener, not the activity's onLocationsItemClicked.
                adapter.setOnLocationsItemClickedListener(object: ManageLocationsAdapter.OnLocationsItemClickedListener {
                    override fun onLocationsItemClicked(profObj: LocationProfile) {

                    }
                })
            }
        }
    }

}

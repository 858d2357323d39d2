/*
 * Reacts to profile responses for ManageProfilesActivity by reading the string extras isSuccess,
 * ret and rtType. A "dp" reply shows a ChocoBar chosen by the ret code and, for some codes,
 * requests refreshInfo again so that a "gu" reply follows. A "gu" reply rebuilds the activity's
 * name and ID lists and a new adapter from UserModel.getUserInfo(), adds a divider once and wires
 * row taps to open EditAddProfileActivity. It reads and writes the activity's fields directly,
 * including mSelectedProfileIdx, which the swipe sets.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.draletec.totescan.Model.UserModel
import com.pd.chocobar.ChocoBar

/**
 * Handles UserInfoUpdatedResponse and ProfileInfoUpdated broadcasts for ManageProfilesActivity. The
 * spinner is always stopped first, then the response is handled by rtType.
 */
class ProfilesUserInfoUpdatedReceiver(private val activity: ManageProfilesActivity): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
        val isSuccessExtra = intent.getStringExtra("isSuccess")
        // This gives true only for "true" in any letter case; a missing or different value gives
        // false, and then only the spinner is stopped.
        val isSuccess = java.lang.Boolean.valueOf(isSuccessExtra)
        // ret is parsed before isSuccess is checked, so every broadcast must carry a numeric ret;
        // a missing value or non-numeric text throws.
        val retExtra = intent.getStringExtra("ret") as String
        val ret = retExtra.toInt()
        val rtType = intent.getStringExtra("rtType")


        if (isSuccess) {
            // rtType "dp" answers a profile delete, "gu" carries the user info
            if (!rtType.isNullOrBlank()) {
                if (rtType == "dp") {
                    // A ret of 1 is a completed delete.
                    if (ret == 1) {
                        // Successful profile delete
                        activity.runOnUiThread {
                            ChocoBar.builder()
                                .setActivity(activity)
                                .setText("Profile was deleted successfully")
                                .setDuration(0)
                                .green()
                                .show()

                            // The swiped entries are dropped at once, and the refresh below then
                            // rebuilds the lists and rows from the user info.
                            activity.mProfileNameArray.removeAt(activity.mSelectedProfileIdx)
                            activity.mProfileIDArray.removeAt(activity.mSelectedProfileIdx)

                            // The spinner restarts, and refreshInfo leads to a "gu" broadcast that
                            // replaces the adapter.
                            activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                                .isRefreshing = true
                            UserModel.refreshInfo()
                        }

                    } else if (ret == -303) {
                        // Profile doesn't exist
                        activity.runOnUiThread {
                            ChocoBar.builder()
                                .setActivity(activity)
                                .setText("Profile doesn't exist")
                                .setDuration(
                                    0)
                                .orange()
                                .show()
                            activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                                .isRefreshing = true
                            UserModel.refreshInfo()
                        }
                    } else if (ret == -305) {
                        // You cannot delete your only remaining profile
                        activity.runOnUiThread {
                            // No refresh follows here; the swiped row was already put back when
                            // the swipe reattached the touch helper.
                            ChocoBar.builder()
                                .setActivity(activity)
                                .setText("You cannot delete your only remaining profile")
                                .setDuration(
                                    0)
                                .red()
                                .show()
                        }
                    } else if (ret == -304) {
                        // Profile cannot be deleted, it still contains items. Move the items first, then try to delete the profile
                        activity.runOnUiThread {
                            // This longer message stays for 6000, while the other messages pass 0.
                            ChocoBar.builder()
                                .setActivity(activity)
                                .setText("Profile cannot be deleted, it still contains items. Move the items first, then try to delete the profile")
                                .setDuration(
                                    6000)
                                .orange()
                                .show()
                        }
                    } else {
                        activity.runOnUiThread {
                            ChocoBar.builder()
                                .setActivity(activity)
                                .setText("Profile was deleted successfully")
                                .setDuration(
                                    0)
                                .green()
                                .show()
                            activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                                .isRefreshing = true
                            UserModel.refreshInfo()
                        }
                    }
                } else if (rtType == "gu") {
                    // Both lists are cleared and refilled in profile order, which keeps them
                    // aligned with the adapter built from the same userInfo.profiles.
                    val userInfo = UserModel.getUserInfo()
                    activity.mProfileNameArray.clear()
                    activity.mProfileIDArray.clear()

                    // Each profile needs a non-null title and profile_uuid; a null throws.
                    userInfo.profiles.forEach { profObj ->
                        activity.mProfileNameArray.add(profObj.title!!)
                        activity.mProfileIDArray.add(profObj.profile_uuid!!)
                    }

                    // A new adapter replaces the previous one each time instead of updating it.
                    val adapter = ManageProfilesAdapter(
                        activity.findViewById<RecyclerView>(
                            R.id.manage_profiles_recycler_view
                        ), userInfo.profiles
                    )
                    activity.findViewById<RecyclerView>(R.id.manage_profiles_recycler_view).adapter =
                        adapter

                    // Only the first reload adds the divider; later ones keep it.
                    if (activity.findViewById<RecyclerView>(R.id.manage_profiles_recycler_view).let { list -> (0 until list.itemDecorationCount).none { list.getItemDecorationAt(it) is DividerItemDecoration } })
                    activity.findViewById<RecyclerView>(R.id.manage_profiles_recycler_view)
                        .addItemDecoration(
                            DividerItemDecoration(
                                activity.findViewById<RecyclerView>(
                                    R.id.manage_profiles_recycler_view
                                ).context, DividerItemDecoration.VERTICAL
                            )
                        )
                    // Row taps use the same request code as the add menu, so a RESULT_OK return
                    // reloads the list in onActivityResult.
                    adapter.setOnProfilesItemClickedListener(object :
                        ManageProfilesAdapter.OnProfilesItemClickedListener {
                        override fun onProfilesItemClicked(profObj: UserInfoProfile) {
                            // Taps are ignored while a profile update is running.
                            if (!UserModel.isUpdatingProfiles()) {
                                val intent = Intent(
                                    activity.findViewById<RecyclerView>(
                                        R.id.manage_profiles_recycler_view
                                    ).context,
                                    EditAddProfileActivity::class.java
                                )
                                intent.putExtra("INTENT_EXTRA_PROFILE_OBJ", Gson().toJson(profObj))
                                activity.startActivityForResult(intent, PROFILE_LIST_UPDATED_REQUEST_CODE)

                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            }
                        }
                    })
                }
            }
        }
    }
}

/*
 * Lets the user pick one of the current user's profiles and returns it to the caller. Titles and
 * UUIDs from UserModel are split into two arrays in the same order, the titles are shown in a
 * list, and a tap sends back the title and the UUID at that position with RESULT_OK before
 * finishing.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.draletec.totescan.Model.UserModel

class ProfilesListActivity : AppCompatActivity() {

    /**
     * Parallel to the adapter's titles, index for index, so a list position picks the matching
     * UUID.
     */
    private var mProfileIDArray: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles_list)

        val userInfo = UserModel.getUserInfo()
        val nameList = ArrayList<String>()
        val idList = ArrayList<String>()
        userInfo.profiles.forEach {
            nameList.add(it.title)
            idList.add(it.profile_uuid)
        }
        val profileTitles = nameList.toTypedArray()
        mProfileIDArray = idList.toTypedArray()

        // Create the list info
        val adapter = ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, profileTitles)
        findViewById<ListView>(R.id.listViewProfiles).adapter = adapter

        // Now add the click functionality
        findViewById<ListView>(R.id.listViewProfiles).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    adapterView: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long    ) {

                    // The adapter holds only titles, so the item at that position is the title
                    // string.
                    val profileName = adapterView.getItemAtPosition(position) as String
                    // Positions line up because both arrays were filled in one pass over profiles.
                    val profileID = mProfileIDArray?.get(position)

                    var intent = Intent()
                    intent.putExtra("PROFILE_LIST_SELECTED_ACTIVITY_RESULT", profileName)
                    intent.putExtra("INTENT_EXTRA_PROFILE_ID",profileID)
                    // The caller reads PROFILE_LIST_SELECTED_ACTIVITY_RESULT for the title and
                    // INTENT_EXTRA_PROFILE_ID for the UUID.
                    setResult(Activity.RESULT_OK,intent)

                    finish()
                }
        }
    }

    /**
     * Up navigation closes the screen without setting a result, so the caller gets the default
     * cancelled result.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

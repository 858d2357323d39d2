/*
 * Lets the user pick a location from a list and returns the choice to the calling activity.
 * onCreate builds the entries in a fixed order: a "(Manage Locations)" entry, then the titles from
 * the global UserModel's locations, then preset names from a string-array resource. These are
 * bound to the ListView through an ArrayAdapter. A tap returns the tapped text with RESULT_OK and
 * closes the activity.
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

class LocationsListActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_locations)
        val list: MutableList<String> = ArrayList()

        // Add entry for managing locations
        list.add("(Manage Locations)")

        // Add user's locations from global UserModel
        val locs = UserModel.getUserInfo().locations

        if(locs.count() > 0 )
        {
            // With two user locations, index 0 is the manage entry, 1 and 2 are their titles, and
            // the presets start at index 3.
            for (ii in 0 .. (locs.count() - 1) ){
                list.add(locs[ii].title)
            }
        }

        // Add hard coded items
        val presetLocations = resources.getStringArray(R.array.locationsArray)
        list.addAll( presetLocations )

        val array:Array<String> = list.toTypedArray()

        // Create an ArrayAdapter from List
        val arrayAdapter:ArrayAdapter<String> = ArrayAdapter<String> (
            this,
            android.R.layout.simple_list_item_1, array
        )

        // DataBind ListView with items from ArrayAdapter
        val listView = findViewById<ListView>(R.id.listViewLocations)
        listView.setAdapter(arrayAdapter)

        findViewById<ListView>(R.id.listViewLocations).onItemClickListener =
            object : AdapterView.OnItemClickListener {

                override fun onItemClick(
                    adapter: AdapterView<*>, v: View,
                    position: Int, id: Long
                ) {
                    val itemAtPos = adapter.getItemAtPosition(position)
                    // The cast holds because the adapter was built from an Array<String>.
                    val item = itemAtPos as String

                    // Return selected location to the calling activity
                    val resultIntent = Intent()
                    // The raw label is returned, including "(Manage Locations)", so the caller
                    // must tell entries apart by their text.
                    resultIntent.putExtra("TOTE_LOCATION_ACTIVITY_RESULT",item)

                    setResult(Activity.RESULT_OK, resultIntent)

                    finish()
                }
            }
    }

    /**
     * Closes without calling setResult, so the caller receives Android's default RESULT_CANCELED
     * and no location.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

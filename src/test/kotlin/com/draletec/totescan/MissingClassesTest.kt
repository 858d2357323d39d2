/*
 * Drives several screens under Robolectric against the test backend and checks the results on
 * screen. It checks that the main totes list groups totes under location sections, and which of
 * its rows a swipe callback lets move. It also checks that the photo gallery pages through the
 * images it is given, that the settings version row opens the about screen, and that a bar reports
 * the connection going and coming back. mainList signs in, makes three totes in two locations,
 * loads user info and waits for the list, so the grouping and swipe tests start from the same five
 * rows.
 */
package com.draletec.totescan

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MissingClassesTest : AppTest() {
    /**
     * Three totes in two locations give five rows, two section headers plus three totes, which is
     * why the wait below is for itemCount 5.
     */
    private fun mainList(): Pair<MainTotesActivity, RecyclerView> {
        signIn()
        makeTote("Lights", "Garage")
        makeTote("Books", "Attic")
        makeTote("Tools", "Garage")
        loadUserInfo()
        val main = launch(MainTotesActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_main_totes)
        waitUntil("totes") { list.adapter?.itemCount == 5 }
        return main to list
    }

    @Test
    fun mainListGroupsTotesByLocation() {
        val (_, list) = mainList()
        assertEquals(listOf("Attic", "Books", "Garage", "Lights", "Tools"),
            rows(list).map { row -> (row.findViewById<TextView>(R.id.textViewSection) ?: row.findViewById(R.id.textViewTotesRowTitle)).text.toString() })
    }

    @Test
    fun onlyItemRowsCanBeSwiped() {
        val (main, list) = mainList()
        // Only getSwipeDirs is exercised, so onSwiped is left empty; the constructor receives the
        // activity and the directions to allow.
        val callback = object : SwipeToDeleteCallback(main, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
        val dirs = rows(list).map { callback.getSwipeDirs(list, list.getChildViewHolder(it)) }
        // Row 0 is the Attic header and must report 0, so headers can't be swiped. Row 1 is the
        // Books tote and gets both directions given to the constructor.
        assertEquals(0, dirs[0])
        assertEquals(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, dirs[1])
    }

    @Test
    fun galleryPagesThroughThePhotos() {
        // Three image paths with index 1 ask the gallery to open on the second one; only the
        // pager's page count and current page are checked.
        val intent = Intent().putExtra(INTENT_EXTRA_IMAGES_ARRAY, arrayOf("a.jpg", "b.jpg", "c.jpg")).putExtra(INTENT_EXTRA_IMAGE_IDX, 1)
        val gallery = launch(ItemImagesGalleryViewActivity::class.java, intent)
        val pager = gallery.findViewById<ViewPager>(R.id.imagesViewPager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun versionRowOpensAbout() {
        signIn()
        loadUserInfo()
        val settings = launch(SettingsActivity::class.java)
        val list = settings.findViewById<RecyclerView>(R.id.recyclerViewSettings)
        // Rows are laid out first so that a view holder exists at the about row's position when it
        // is looked up.
        rows(list)
        // The about row is found by its item type in the adapter's list instead of by a fixed
        // position.
        val version = (0 until list.adapter!!.itemCount).first { (list.adapter as SettingsListAdapter).list[it].type == SettingsListAdapter.VIEW_ITEM_TYPE_SETTINGS_ABOUT }
        list.findViewHolderForAdapterPosition(version)!!.itemView.performClick()
        val about = follow(settings)
        assertEquals(AboutActivity::class.java, about.javaClass)
        assertEquals("ToteScan", about.findViewById<TextView>(R.id.textViewAboutName).text)
    }

    @Test
    fun losingTheConnectionIsShown() {
        signIn()
        val screen = launch(ManageLocationsActivity::class.java)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network info is kept so that it can be restored after the outage.
        val network = connectivity.activeNetworkInfo
        // Clearing the active network through the shadow and broadcasting CONNECTIVITY_ACTION
        // stands for losing the connection; the same broadcast after restoring the network stands
        // for getting it back.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitForBar(screen, "No internet connection. Actions that need the internet are unavailable.")
        shadowOf(connectivity).setActiveNetworkInfo(network)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitForBar(screen, "The internet connection is back")
    }
}

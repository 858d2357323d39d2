/*
 * Drives the settings screen and the inventory request screen against the test backend. tapRow
 * finds a row by its item type in SettingsListAdapter.list, waits until the RecyclerView has a
 * holder at that position, and clicks the row, so the tests navigate by type and not by position.
 * The first test checks every row's text and that each row starts its screen, shares the app, or
 * asks before signing out. The second test checks that an inventory request is not repeated while
 * one is pending, and how an error page is reported.
 */
package com.draletec.totescan

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.SettingsListAdapter.Companion as Rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /** Taps a row once the list is laid out with no redraw pending (user info may arrive meanwhile). */
    private fun tapRow(settings: SettingsActivity, type: Int) {
        val list = settings.findViewById<RecyclerView>(R.id.recyclerViewSettings)
        // indexOfFirst gives -1 for a type that is not in the list; no holder exists at -1, so the
        // wait's condition never holds.
        val position = (list.adapter as SettingsListAdapter).list.indexOfFirst { it.type == type }
        var row: View? = null
        // The row is looked up again on each pass, because user info arriving can redraw the list
        // and replace the holder.
        waitUntil("row") { rows(list); row = list.findViewHolderForAdapterPosition(position)?.itemView; row != null }
        (row!!.findViewById<Button>(R.id.buttonSignOut) ?: row!!).performClick()
    }

    @Test
    fun eachRowOpensItsScreen() {
        val email = signIn()
        loadUserInfo()
        val settings = launch(SettingsActivity::class.java)
        // The version row's text is built from the package's versionName, so it is read here and
        // not written into the expected list.
        val version = settings.packageManager.getPackageInfo(settings.packageName, 0).versionName
        assertEquals(listOf("ACCOUNT INFORMATION", "Email:", email, "My ToteScan labels", "ACCOUNT PROFILES", "Active Profile:", "Home",
            "Manage Profiles", "MANAGE LOCATIONS", "Custom Locations", "ACCOUNT LINKING", "Using ToteScan with Alexa", "Link with Amazon Alexa",
            "INVENTORY", "Request inventory by email", "TRANSFER TOTES TO OTHERS", "Transfer Totes", "Receive Totes", "TELL A FRIEND",
            "Tell others about ToteScan\u2122", "ABOUT", "Version $version", "Sign Out"),
            rows(settings.findViewById(R.id.recyclerViewSettings)).flatMap { texts(it) })

        val screens = listOf(Rows.VIEW_ITEM_TYPE_SETTINGS_MY_LABELS to MyLabelsListActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE to ProfilesListActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES to ManageProfilesActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS to ManageLocationsActivity::class.java,
            Rows.VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO to AlexaInfoActivity::class.java,
            Rows.VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK to AlexaLinkOneActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_INVENTORY to SettingsGenerateInventoryActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES to TranferTotesProfilePickerActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES to TranferTotesProfilePickerActivity::class.java,
            Rows.VIEW_ITEM_TYPE_SETTINGS_ABOUT to AboutActivity::class.java)
        // Each tap starts one activity, and nextStartedActivity takes it off the shadow's queue,
        // so each pass of the loop sees only the screen its own row opened.
        for ((type, screen) in screens) {
            tapRow(settings, type)
            val opened = shadowOf(settings).nextStartedActivity
            assertEquals(screen.name, opened.component!!.className)
            // Send and Receive open the same picker and differ only in the
            // INTENT_EXTRA_TOTE_TRANSFER_SEND boolean, which is true just for the send row.
            if (screen == TranferTotesProfilePickerActivity::class.java) {
                assertEquals(type == Rows.VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES, opened.getBooleanExtra(INTENT_EXTRA_TOTE_TRANSFER_SEND, false))
            }
        }

        tapRow(settings, Rows.VIEW_ITEM_TYPE_SETTINGS_EMAIL)
        // The email row is only informative, so tapping it starts nothing.
        assertNull(startedClass(settings))
        tapRow(settings, Rows.VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND)
        // Tell a friend wraps its share intent in a chooser; the share intent itself is carried in
        // EXTRA_INTENT.
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("ToteScan app", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("organize your storage totes"))
        tapRow(settings, Rows.VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT)
        // Sign out first asks for confirmation in a dialog, which the negative button then
        // answers.
        assertTrue(texts(latestDialog().window!!.decorView).contains("Sign Out?"))
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
    }

    @Test
    fun inventoryIsRequestedOnceInEitherFormatAndAgainOnlyWhenSent() {
        signIn()
        val screen = launch(SettingsGenerateInventoryActivity::class.java)
        val button = screen.findViewById<Button>(R.id.settings_generate_inventory)
        val progress = screen.findViewById<ProgressBar>(R.id.progressBarSettingsInventoryIndicator)
        val submitted = "Your inventory requested has been submitted successfully. You should receive your document by email within a few minutes."

        // With CSV chosen, two clicks in a row must lead to a single completed request on the
        // backend.
        screen.findViewById<RadioButton>(R.id.radioButtonCSV).isChecked = true
        button.performClick()
        button.performClick()
        waitForBar(screen, submitted)
        // Waiting for the progress bar to hide as well makes sure the answer has been handled
        // before the bar's text is compared.
        waitUntil("answer") { progress.visibility != View.VISIBLE }
        assertEquals(submitted, barText(screen))
        assertEquals(listOf("2"), server.completeInventoryRequests())

        screen.findViewById<RadioButton>(R.id.radioButtonPDF).isChecked = true
        // The PDF request is answered before the second click, so that click reaches the backend
        // and is refused as already pending, and the backend still records one request.
        button.performClick()
        waitUntil("answer") { progress.visibility != View.VISIBLE }
        button.performClick()
        waitForBar(screen, "You have a current inventory request already pending.  You should receive your inventory document by email within a few minutes.")
        assertEquals(listOf("1"), server.completeInventoryRequests())

        // An error page in place of the answer asks to try again.
        serveErrorPages()
        // With error pages served, the failure message shows and the progress bar ends INVISIBLE
        // instead of staying visible.
        button.performClick()
        waitForBar(screen, "There was an error in processing your request. Please try again.")
        assertEquals(View.INVISIBLE, progress.visibility)
    }
}

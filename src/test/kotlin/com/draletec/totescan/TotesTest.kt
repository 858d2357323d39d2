/*
 * Exercises the totes screens against the test backend: the main list's loading, paging, profile
 * switching, search and swipe-to-clear, and the tote screen's info, paging, search, item deletion,
 * editing and clearing. main returns a controller so tests can pause and resume the main screen
 * around screens opened on top of it. waitForTotes treats the list as settled once its adapter is
 * set, the swipe refresh has stopped and an extra condition holds. openFirstTote, openByScan and
 * pick reach other screens and pass their results back by hand. Between steps, cutOffBackend,
 * serveErrorPages and serveAnswers switch the backend's replies to reach the failure paths.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.UserModel
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class TotesTest : AppTest() {
    /**
     * Returns the ActivityController and not the activity, so callers can pause and resume the
     * main screen.
     */
    private fun main() = controller(MainTotesActivity::class.java)

    private fun totesList(main: Activity) = main.findViewById<RecyclerView>(R.id.recyclerView_main_totes)

    /**
     * cond defaults to true, so a caller can wait for just the adapter and the end of refreshing.
     */
    private fun waitForTotes(main: Activity, what: String = "totes", cond: (RecyclerView) -> Boolean = { true }) = waitUntil(what) {
        totesList(main).adapter != null && !main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing && cond(totesList(main))
    }

    /** Taps the first tote of the main list; the main screen pauses as the tote's screen opens. */
    private fun openFirstTote(): ToteInfoActivity {
        val controller = main()
        // More than one row is needed because row 0 is a location header and row 1 is the first
        // tote.
        waitForTotes(controller.get()) { it.adapter!!.itemCount > 1 }
        rows(totesList(controller.get()))[1].performClick()
        controller.pause()
        return follow(controller.get()) as ToteInfoActivity
    }

    /** Scans the label of code with the main screen's scan button; the main screen pauses as the tote's screen opens. */
    private fun openByScan(controller: ActivityController<MainTotesActivity>, code: String): ToteInfoActivity {
        waitForTotes(controller.get())
        controller.get().findViewById<Button>(R.id.buttonScanExisting).performClick()
        scan(controller.get(), codeImage(labelUrl(code)))
        controller.pause()
        return follow(controller.get()) as ToteInfoActivity
    }

    /** The title of each row: section, tote or item; "(loading)" for the paging row. */
    private fun titles(list: RecyclerView) = rows(list).map { row ->
        listOf(R.id.textViewSection, R.id.textViewTotesRowTitle, R.id.textViewToteInfoCellTitle)
            .firstNotNullOfOrNull { row.findViewById<TextView>(it) }?.text?.toString() ?: "(loading)"
    }

    private fun search(screen: Activity, menuItem: Int, query: String) {
        // optionsMenu can be null until the menu is built, so the item is polled for first.
        // setQuery with submit true then runs the screen's query listener as a submitted search.
        waitUntil("search menu") { shadowOf(screen).optionsMenu?.findItem(menuItem) != null }
        (shadowOf(screen).optionsMenu.findItem(menuItem).actionView as SearchView).setQuery(query, true)
    }

    /** Picks text in the list screen that caller opened for a result, and hands the answer back. */
    private fun pick(caller: Activity, text: String) {
        // The picker is launched from the caller's pending for-result intent by its class name, so
        // whichever picker the caller chose is used.
        val request = shadowOf(caller).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val picker = launch(Class.forName(request.component!!.className) as Class<Activity>, request)
        // Location pickers use listViewLocations and profile pickers use listViewProfiles; first
        // throws if no row equals text.
        val list = listOf(R.id.listViewLocations, R.id.listViewProfiles).firstNotNullOf { picker.findViewById<ListView>(it) }
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
        list.performItemClick(View(picker), position, 0)
        // The picker's result is delivered to the caller by hand, then the main looper is idled so
        // that the caller's onActivityResult work has run before the test goes on.
        shadowOf(caller).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The uuid of the first profile titled title is read from the "gu" reply's profiles array;
     * first throws if none matches.
     */
    private fun profileId(title: String) = api("rt" to "gu", *session())["profiles"].asJsonArray.map { it.asJsonObject }
        .first { it["title"].asString == title }["profile_uuid"].asString

    @Test
    fun mainListLoadsEmptyThenReloadsAndPages() {
        signIn()
        val screen = main().get()
        waitForTotes(screen, "empty list")
        // A fresh account starts with no totes.
        assertEquals(0, totesList(screen).adapter!!.itemCount)
        (1..21).forEach { makeTote("Tote %02d".format(it), "Shelf") }
        screen.findViewById<Button>(R.id.buttonMainTotesRefresh).performClick()
        waitForTotes(screen, "first page") { it.adapter!!.itemCount == 22 }
        assertEquals(MainTotesAdapter.VIEW_ITEM_TYPE_LOADING, totesList(screen).adapter!!.getItemViewType(21))
        rows(totesList(screen)) // the end of the list shows, which asks for the next page
        // Once the second page arrives, position 21 holds Tote 21 (the header is position 0), so
        // the list is still 22 rows long.
        waitForTotes(screen, "second page") { it.adapter!!.getItemViewType(21) == MainTotesAdapter.VIEW_ITEM_TYPE_ITEM_TOTE }
        assertEquals(listOf("Shelf") + (1..21).map { "Tote %02d".format(it) }, titles(totesList(screen)))

        // A load that fails, with no connection or for an error page, ends the wait and is reported
        // to the list.
        val answers = notifications(NotificationType.GetTotesResponse)
        listOf(::cutOffBackend, ::serveErrorPages).forEachIndexed { i, cutOff ->
            cutOff()
            screen.findViewById<Button>(R.id.buttonMainTotesRefresh).performClick()
            waitUntil("the failed load") { answers.count { it["isSuccess"] == "false" } == i + 1 }
            waitForTotes(screen)
        }
    }

    @Test
    fun aReplyNamingAnotherProfileSwitchesToIt() {
        signIn()
        makeTote("Drill", "Shed")
        // After the "ap" call the account has a profile titled Garage, which profileId then finds.
        api("rt" to "ap", *session(), "title" to "Garage")
        val garage = profileId("Garage")
        // Making Garage active before launch opens the main screen on Garage's empty list, while
        // Drill stays in Home.
        UserModel.setActiveProfile(garage, "Garage")
        val screen = main().get()
        val spinner = screen.findViewById<Spinner>(R.id.spinnerMainTotesProfile)
        waitForTotes(screen, "Garage's empty list") { spinner.selectedItem == "Garage" && it.adapter!!.itemCount == 0 }
        // With the active profile deleted on the backend, the next reload's reply names Home, and
        // the screen follows it in both the spinner and UserModel.
        api("rt" to "dp", *session(), "prid" to garage)
        screen.findViewById<Button>(R.id.buttonMainTotesRefresh).performClick()
        // Home shows two rows, the Shed header and Drill.
        waitForTotes(screen, "Home's totes") { spinner.selectedItem == "Home" && it.adapter!!.itemCount == 2 }
        assertEquals(listOf("Shed", "Drill"), titles(totesList(screen)))
        assertEquals("Home", UserModel.getUserProfName())
    }

    @Test
    fun scanningANewLabelClaimsItAndListsIt() {
        signIn()
        val controller = main()
        // A random UUID is a label no one owns, so scanning it claims a new untitled tote.
        val info = openByScan(controller, UUID.randomUUID().toString())
        waitUntil("new tote") { text(info, R.id.textViewToteInfoTitle) == "(Untitled) - Edit tote to set a title" }
        assertEquals("To add items to this tote, tap Add Item", text(info, R.id.textViewNoItems))
        info.finish()
        // Resuming the main screen after the tote screen closes brings the claimed tote into its
        // list.
        controller.resume()
        waitForTotes(controller.get(), "the claimed tote") { it.adapter!!.itemCount == 1 }
        assertEquals(listOf("(Untitled)"), titles(totesList(controller.get())))
    }

    @Test
    fun toteShowsItsInfoAndPagesItsItems() {
        signIn()
        val code = makeTote("Books", "Attic")
        (1..20).forEach { addItem(code, "Book %02d".format(it)) }
        addItem(code, "Lamp")
        // A load answered by an error page ends the wait.
        serveErrorPages()
        val failed = openTote(code)
        waitUntil("the error page's answer") { failed.findViewById<View>(R.id.progressBarToteInfo).visibility == View.INVISIBLE }
        serveAnswers()
        val info = openFirstTote()
        val list = info.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)
        waitUntil("first page") { list.adapter?.itemCount == 21 && text(info, R.id.textViewToteInfoTitle) == "Books" }
        // Location and profile are shown together as location(profile).
        assertEquals("Attic(Home)", text(info, R.id.textViewToteInfoLocationProfile))
        assertEquals(ToteInfoAdapter.VIEW_ITEM_TYPE_LOADING, list.adapter!!.getItemViewType(20))
        waitUntil("second page") { titles(list).last() == "Lamp" } // the end of the list shows, which asks for it
        assertEquals((1..20).map { "Book %02d".format(it) } + "Lamp", titles(list))
    }

    @Test
    fun someoneElsesPrivateToteIsNotShown() {
        signIn()
        val code = makeTote("Diary", "Desk", private = true)
        // The second signIn makes the tote someone else's private one when it is scanned.
        signIn()
        val info = openByScan(main(), code)
        waitUntil("screen to close") { info.isFinishing }
        assertEquals("You do not have permission to view this tote", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainSearchFindsTotesAndItemsInEveryProfile() {
        signIn()
        makeTote("Xmas lights", "Attic")
        // Xmas lights is a tote in Home and String lights is an item in a Garage tote, and Garage
        // is active at launch, so getting both results shows that search covers every profile.
        api("rt" to "ap", *session(), "title" to "Garage")
        UserModel.setActiveProfile(profileId("Garage"), "Garage")
        addItem(makeTote("Bench", "Shed"), "String lights")
        val screen = main().get()
        waitForTotes(screen)
        search(screen, R.id.app_bar_search, "lights")
        val results = screen.findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
        waitUntil("results") { results.visibility == View.VISIBLE && results.adapter?.itemCount == 2 }
        assertEquals(listOf("Xmas lights", "String lights"), titles(results))
    }

    @Test
    fun mainSearchTellsOfShortQueriesAndNoResults() {
        signIn()
        val screen = main().get()
        waitForTotes(screen)
        // "ab" is two characters, under the minimum of three, so the bar refuses it.
        search(screen, R.id.app_bar_search, "ab")
        waitForBar(screen, "You must enter 3 or more characters to search")
        // A search answered by an error page doesn't hold up the next one.
        val answers = notifications(NotificationType.SearchResponse)
        serveErrorPages()
        search(screen, R.id.app_bar_search, "anything")
        waitUntil("the error page's answer") { answers.isNotEmpty() }
        serveAnswers()
        search(screen, R.id.app_bar_search, "nothing like this")
        waitForBar(screen, "No results found for your search")
    }

    @Test
    fun toteSearchFindsItsItemsOrTellsOfNone() {
        signIn()
        val code = makeTote("Xmas", "Attic")
        addItem(code, "LED string", "warm white")
        addItem(code, "Batteries")
        val info = openFirstTote()
        val list = info.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)
        waitUntil("items") { list.adapter?.itemCount == 2 }
        // A query that matches nothing leaves the tote's own list in front.
        search(info, R.id.app_bar_search_tote_info, "nothing like this")
        waitForBar(info, "No results found for your search")
        // The tote's list still shows, and a row swiped there is the one deleted.
        swipe(list, 1, ItemTouchHelper.LEFT)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitForBar(info, "Item was deleted successfully")
        assertEquals(listOf("LED string"), titles(list))
        assertEquals(listOf("LED string"), items(code)!!.map { it["title"].asString })
        // "warm" matches only LED string, through the extra text it was added with.
        search(info, R.id.app_bar_search_tote_info, "warm")
        val results = info.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search)
        waitUntil("results") { results.visibility == View.VISIBLE && results.adapter?.itemCount == 1 }
        assertEquals(listOf("LED string"), titles(results))
        // Searching again leaves one swipe helper on the results.
        search(info, R.id.app_bar_search_tote_info, "led")
        // A second search reuses the results view, and exactly one ItemTouchHelper decoration must
        // remain, so repeated searches must not stack swipe helpers.
        waitUntil("results") { !ToteItemsModel.isSearching && info.findViewById<View>(R.id.progressBarToteInfo).visibility == View.INVISIBLE }
        assertEquals(1, (0 until results.itemDecorationCount).count { results.getItemDecorationAt(it) is ItemTouchHelper })
    }

    @Test
    fun deletingASearchResultLeavesOtherRowsAndSwipesWorking() {
        signIn()
        val code = makeTote("Books", "Attic")
        (1..20).forEach { addItem(code, "Book %02d".format(it)) }
        addItem(code, "Lamp")
        addItem(code, "Lamp shade")
        val info = openTote(code)
        val list = info.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)
        waitUntil("first page") { list.adapter?.itemCount == 21 }
        search(info, R.id.app_bar_search_tote_info, "lamp")
        val results = info.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search)
        waitUntil("results") { results.adapter?.itemCount == 2 }
        swipe(results, 0, ItemTouchHelper.LEFT) // "Lamp" is on the second page, not in the tote's list
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitForBar(info, "Item was deleted successfully")
        // After the delete the results keep Lamp shade, and the tote's list still starts with Book
        // 01.
        assertEquals(listOf("Lamp shade"), titles(results))
        assertEquals("Book 01", titles(list)[0])
        // Swiping a result right opens the camera screen instead of deleting it.
        swipe(results, 0, ItemTouchHelper.RIGHT)
        assertEquals(CameraXLivePreviewActivity::class.java.name, startedClass(info))
    }

    @Test
    fun editedToteIsSavedAndShownBack() {
        signIn()
        // Garage and Loft are created before loadUserInfo, so the pickers can offer them.
        api("rt" to "ap", *session(), "title" to "Garage")
        api("rt" to "al", *session(), "title" to "Loft")
        val code = makeTote("Books", "Attic")
        loadUserInfo()
        val info = openFirstTote()
        waitUntil("tote") { text(info, R.id.textViewToteInfoTitle) == "Books" }
        shadowOf(info).clickMenuItem(R.id.actioneEditTote)
        val request = shadowOf(info).nextStartedActivityForResult.intent
        val edit = launch(EditToteActivity::class.java, request)
        edit.findViewById<EditText>(R.id.textViewEditToteTitle).setText("Novels")
        edit.findViewById<TextView>(R.id.textViewEditToteLocation).performClick()
        pick(edit, "Loft")
        edit.findViewById<TextView>(R.id.textViewEditToteProfile).performClick()
        pick(edit, "Garage")
        // Clicking the switch makes the tote private; afterwards the unlocked icon must be hidden
        // and the backend must store private as "1".
        edit.findViewById<Switch>(R.id.switchEditTotePrivate).performClick()
        // Clicking menu item 0 submits the edit, and the test waits for the screen to finish.
        shadowOf(edit).clickMenuItem(0)
        waitUntil("saved") { edit.isFinishing }
        // The edit screen's result is handed back to the tote screen by hand, as pick does for
        // pickers.
        shadowOf(info).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitForBar(info, "Tote information was saved successfully")
        assertEquals("Novels", text(info, R.id.textViewToteInfoTitle))
        assertEquals("Loft(Garage)", text(info, R.id.textViewToteInfoLocationProfile))
        assertEquals(View.INVISIBLE, info.findViewById<ImageView>(R.id.imageViewToteInfoUnlocked).visibility)
        // The tote is read back under Garage's profile id, since the edit moved it to that
        // profile.
        val saved = api("rt" to "gti", *session(), "prid" to profileId("Garage"), "tid" to code)["toteInfo"].asJsonObject
        assertEquals(listOf("Novels", "Loft", "1", "Garage"), listOf("title", "location", "private", "proftitle").map { saved[it].asString })
    }

    @Test
    fun aRefusedEditIsNotReportedAsSaved() {
        signIn()
        val code = makeTote("Books", "Attic")
        // The second signIn switches to another account, whose save of the first account's tote is
        // refused: the edit screen finishes with RESULT_CANCELED and a toast instead of the saved
        // bar.
        signIn()
        val info = openTote(code)
        waitUntil("tote") { text(info, R.id.textViewToteInfoTitle) == "Books" }
        shadowOf(info).clickMenuItem(R.id.actioneEditTote)
        val edit = launch(EditToteActivity::class.java, shadowOf(info).nextStartedActivityForResult.intent)
        edit.findViewById<EditText>(R.id.textViewEditToteTitle).setText("Mine now")
        shadowOf(edit).clickMenuItem(0)
        waitUntil("answer") { edit.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).resultCode)
        assertEquals("We were unable to save the information. Please try again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearingFromTheToteMenuEmptiesIt() {
        signIn()
        val code = makeTote("Books", "Attic")
        addItem(code, "Atlas")
        val info = openFirstTote()
        waitUntil("tote") { text(info, R.id.textViewToteInfoTitle) == "Books" }
        // This menu action clears the tote's contents and keeps the tote; after confirming, the
        // tote reads as untitled and empty.
        shadowOf(info).clickMenuItem(R.id.actioneDeleteTote)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitForBar(info, "Tote was cleared of contents successfully")
        waitUntil("emptied tote") { text(info, R.id.textViewToteInfoTitle) == "(Untitled) - Edit tote to set a title" }
        assertEquals("To add items to this tote, tap Add Item", text(info, R.id.textViewNoItems))
    }

    @Test
    fun swipingAToteLeftClearsItAfterConfirming() {
        signIn()
        makeTote("Books", "Attic")
        makeTote("Tools", "Garage")
        val screen = main().get()
        // Four rows: Attic, Books, Garage, Tools.
        waitForTotes(screen) { it.adapter!!.itemCount == 4 }
        search(screen, R.id.app_bar_search, "bo") // refused, so the main list stays in front
        waitForBar(screen, "You must enter 3 or more characters to search")
        // Row 1 is Books; once it is cleared, only Garage and Tools remain, so the Attic header
        // goes with it.
        swipe(totesList(screen), 1, ItemTouchHelper.LEFT)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitForBar(screen, "Tote was cleared of contents successfully")
        waitForTotes(screen, "list without it") { it.adapter!!.itemCount == 2 }
        assertEquals(listOf("Garage", "Tools"), titles(totesList(screen)))
    }
}

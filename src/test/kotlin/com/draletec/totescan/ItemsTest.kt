/*
 * Exercises the item screens end to end, running the real activities against the test backend and
 * checking both what the screens show and what the backend stores. Each test signs in, makes
 * totes, drives the add, edit, detail, move and delete screens through clicks, swipes and scanned
 * code images, and waits for each result. The helpers form one chain: an item screen is opened for
 * a result, filled in and saved, and its result is handed back to the screen that opened it. Some
 * steps set `totescan.*` system properties and restore them later in the same test.
 */
package com.draletec.totescan

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.UserModel
import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class ItemsTest : AppTest() {
    private val lights = "LED String Lights, Warm White, 10 m"

    /**
     * Opens the tote's info screen by its guid and returns only once the title text is filled in,
     * so callers can read the list right away.
     */
    private fun toteScreen(tote: String): ActivityController<ToteInfoActivity> {
        val screen = controller(ToteInfoActivity::class.java, Intent().putExtra(INTENT_EXTRA_TOTE_GUUID, tote))
        waitUntil("the tote") { screen.get().findViewById<TextView>(R.id.textViewToteInfoTitle).text.isNotEmpty() }
        return screen
    }

    /**
     * Returns the item list after its adapter holds exactly `count` rows; a null adapter counts as
     * not ready.
     */
    private fun itemList(screen: Activity, count: Int) = screen.findViewById<RecyclerView>(R.id.recyclerViewToteInfo).also { list ->
        waitUntil("$count items") { list.adapter?.itemCount == count }
    }

    /** Opens the screen caller started for a result; gives it and its request. */
    private fun <T : Activity> forResult(caller: Activity, cls: Class<T>): Pair<T, Intent> {
        // Takes the most recent intent the caller started for a result and launches the requested
        // activity with that same intent, so the intent can later be matched when the result is
        // handed back.
        val request = shadowOf(caller).nextStartedActivityForResult.intent
        return launch(cls, request) to request
    }

    /**
     * Plays the result back to the caller once the screen has finished, using the code and data
     * the screen set.
     */
    private fun returnTo(caller: Activity, screen: Activity, request: Intent) {
        waitUntil("${screen.javaClass.simpleName} to close") { screen.isFinishing }
        shadowOf(caller).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Idles the main looper so the caller handles the result before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun addScreen(tote: ToteInfoActivity): Pair<ItemEditAddActivity, Intent> {
        // The add-item menu action starts the editor for a result, which `forResult` then opens.
        shadowOf(tote).clickMenuItem(R.id.actionAddItem)
        return forResult(tote, ItemEditAddActivity::class.java)
    }

    private fun takePhotos(editor: ItemEditAddActivity, count: Int) {
        // Both permissions are granted before any click on the photo button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The property is set before the clicks; each click in `repeat` adds one photo made from
        // the same generated image.
        System.setProperty("totescan.camera.image", codeImage("photo").path)
        repeat(count) { editor.findViewById<Button>(R.id.buttonItemEditAddPhoto).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lookUp(editor: ItemEditAddActivity, code: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Starts the barcode scanner, feeds it an EAN-13 image of `code`, and waits until
        // `mInAmazonScan` turns false, which marks the lookup as over.
        editor.findViewById<Button>(R.id.buttonItemEditScanBarcode).performClick()
        scan(editor, codeImage(code, BarcodeFormat.EAN_13))
        waitUntil("the product lookup") { !editor.mInAmazonScan }
    }

    /**
     * Reads the photo names straight from the list's `ItemDetailPhotosAdapter`, so this helper
     * only works on lists bound to that adapter type.
     */
    private fun photos(screen: Activity, list: Int) = (screen.findViewById<RecyclerView>(list).adapter as ItemDetailPhotosAdapter).picsItemsList

    /**
     * Gives, in this order, the title, description, location, quantity and tote id texts of an
     * item detail screen.
     */
    private fun detail(screen: Activity) = listOf(R.id.textViewItemDetailTitle, R.id.textViewItemDetailDescription,
        R.id.textViewItemDetailLocation, R.id.textViewItemDetailQuantity, R.id.textViewItemDetailToteID).map { text(screen, it) }

    /**
     * The item's `pics` field holds a JSON array encoded as a string; it is parsed into a list of
     * photo names. `single()` fails unless the tote holds exactly one item.
     */
    private fun pics(tote: String) = items(tote)!!.single()["pics"].asString.let { com.google.gson.JsonParser.parseString(it).asJsonArray.map { p -> p.asString } }

    @Test
    fun addAnItemWithTwoPhotos() {
        signIn()
        val tote = makeTote("Camping", "Garage")
        val screen = toteScreen(tote).get()
        val (editor, request) = addScreen(screen)
        editor.findViewById<EditText>(R.id.textItemTitle).setText("Tent")
        editor.findViewById<EditText>(R.id.editTextDescription).setText("Two person")
        editor.findViewById<EditText>(R.id.textQuantity).setText("2")
        takePhotos(editor, 2)
        // Two clicks give two photos in the editor before anything is saved.
        assertEquals(2, photos(editor, R.id.itemEditAddPhotosRecyclerView).size)
        // Menu item 0 is the editor's save action.
        shadowOf(editor).clickMenuItem(0)
        returnTo(screen, editor, request)
        val row = rows(itemList(screen, 1))[0]
        assertEquals(listOf("Tent", "Two person", "Quantity: 2"), texts(row))
        // Both photos end up stored with the item in the backend.
        assertEquals(2, pics(tote).size)
        val thumbnail = row.findViewById<ImageView>(R.id.imageViewToteInfoTn)
        // The row's thumbnail counts as loaded once its bitmap is 180 pixels wide.
        waitUntil("the thumbnail") { (thumbnail.drawable as? BitmapDrawable)?.bitmap?.width == 180 }

        // An item whose photo list is an empty array gets a row without a thumbnail in each list.
        val bare = ToteItem(tote, "", 1, "", "", "", "Tarp", "", "[]", "r1")
        val found = TSSearchResulItem(search = "", created = "", title = "Tarp", uuid = "", rec_id = "r1", tote_guid = tote, quantity = "1", pics = "[]")
        val list = RecyclerView(screen).apply { layoutManager = LinearLayoutManager(screen) }
        // The same list is bound in turn to each of the three row adapters; every one must show
        // one row titled "Tarp" despite the empty photo array.
        for (adapter in listOf(ToteInfoAdapter(list, mutableListOf(bare)), ToteInfoSearchAdapter(list, mutableListOf(bare)), MainTotesSearchAdapter(list, listOf(found)))) {
            list.adapter = adapter
            assertEquals("Tarp", texts(rows(list).single()).first())
        }
    }

    @Test
    fun scanningAProductBarcodeFillsTheItem() {
        signIn()
        val tote = makeTote("Party", "Attic")
        val (editor, _) = addScreen(toteScreen(tote).get())
        lookUp(editor, "1234567890128")
        // A code the lookup has no product for leaves the title empty and adds no photo.
        assertEquals("", text(editor, R.id.textItemTitle))
        assertEquals(0, photos(editor, R.id.itemEditAddPhotosRecyclerView).size)
        // A lookup answered by an error page is shown as a failure.
        serveErrorPages()
        lookUp(editor, "5012345678900")
        assertEquals("There was an error in processing your request. Please try again.", ShadowToast.getTextOfLatestToast())
        // After the failure the progress bar is hidden again.
        assertEquals(View.INVISIBLE, editor.findViewById<View>(R.id.progressBarAddEditItem).visibility)
        serveAnswers()
        lookUp(editor, "5012345678900")
        assertEquals(lights, text(editor, R.id.textItemTitle))
        // A found product fills the title and adds one photo whose name marks it as not yet
        // uploaded.
        assertTrue(photos(editor, R.id.itemEditAddPhotosRecyclerView).single().contains("image_not_uploaded"))
        shadowOf(editor).clickMenuItem(0)
        waitUntil("the save") { editor.isFinishing }
        val item = items(tote)!!.single()
        // Saving keeps both the looked-up title and the product link in the stored item.
        assertEquals(listOf(lights, "https://shop.example/dp/B000TESTC3"), listOf(item["title"].asString, item["produrl"].asString))
        assertEquals(1, pics(tote).size)
    }

    @Test
    fun itemDetailFromTheToteAndFromSearchResults() {
        signIn()
        val tote = makeTote("Desk", "Office")
        addItem(tote, "Reading lamp", "Warm light", 2, listOf(codeImage("a"), codeImage("b")))
        // Sets a product link on the stored item through the backend, for the buy button to open
        // later.
        api("rt" to "uid", *session(), "iid" to items(tote)!![0]["rec_id"].asString, "produrl" to "https://shop.example/dp/B000TESTC3")
        // The detail shows only the part of the tote guid before its first '-'.
        val shown = listOf("Reading lamp", "Warm light", "Office", "Quantity: 2", "Tote: " + tote.substringBefore('-'))
        val screen = toteScreen(tote)
        rows(itemList(screen.get(), 1))[0].performClick()
        // The tote screen is paused, as it would be with the detail screen in front.
        screen.pause()
        // Photos that can't be loaded show the placeholder, and are not asked for again and again.
        System.setProperty("totescan.pics", server.baseUrl + "/no-such-folder/")
        val item = follow(screen.get())
        val photoList = item.findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView)
        var rebinds = 0
        // Counts whole-list refreshes of the photo adapter; a failed load must show its
        // placeholder without rebinding the list.
        photoList.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { rebinds++ } })
        waitUntil("the placeholders") { rows(photoList).all { it.findViewById<ImageView>(R.id.imageViewItemPhotos).drawable != null } }
        assertEquals(0, rebinds)
        // Restores the working photo location for the rest of the test.
        System.setProperty("totescan.pics", server.baseUrl + "/pics/")
        assertEquals(shown, detail(item))
        item.findViewById<Button>(R.id.buttonBuyItemAmazon).performClick()
        // The buy button starts an activity whose data is the item's product link.
        assertEquals("https://shop.example/dp/B000TESTC3", shadowOf(item).nextStartedActivity.dataString)
        // Tapping the second photo opens the image pager on it: two pages, current page index 1.
        rows(item.findViewById(R.id.itemDetailPhotosRecyclerView))[1].performClick()
        val pager = follow(item).findViewById<ViewPager>(R.id.imagesViewPager)
        assertEquals(listOf(2, 1), listOf(pager.adapter!!.count, pager.currentItem))

        loadUserInfo()
        val main = launch(MainTotesActivity::class.java)
        (main.mOptionsMenu!!.findItem(R.id.app_bar_search).actionView as SearchView).setQuery("lamp", true)
        val results = main.findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
        waitUntil("search results") { results.adapter?.itemCount == 1 }
        rows(results)[0].performClick()
        assertEquals(shown, detail(follow(main)))
    }

    @Test
    fun editingAnItemChangesTextAndPhotos() {
        signIn()
        val tote = makeTote("Desk", "Office")
        addItem(tote, "Lamp", "", 1, listOf(codeImage("a"), codeImage("b")))
        val before = pics(tote)
        val screen = toteScreen(tote)
        rows(itemList(screen.get(), 1))[0].performClick()
        screen.pause()
        val item = follow(screen.get())
        shadowOf(item).clickMenuItem(R.id.actionEditItemEdit)
        val (editor, request) = forResult(item, ItemEditAddActivity::class.java)
        // The editor opens filled in with the stored title and the stored photo names in stored
        // order.
        assertEquals(listOf("Lamp", before), listOf(text(editor, R.id.textItemTitle), photos(editor, R.id.itemEditAddPhotosRecyclerView)))
        editor.findViewById<EditText>(R.id.textItemTitle).setText("Desk lamp")
        editor.findViewById<EditText>(R.id.editTextDescription).setText("Bent neck")
        // Tapping the first photo drops it, and one new photo is added after it.
        rows(editor.findViewById(R.id.itemEditAddPhotosRecyclerView))[0].performClick()
        takePhotos(editor, 1)
        shadowOf(editor).clickMenuItem(0)
        returnTo(item, editor, request)
        val after = pics(tote)
        // Traced from two stored photos: the first is dropped and one is added, so two remain, and
        // the old second photo is now first.
        assertEquals(listOf(2, before[1]), listOf(after.size, after[0]))
        assertEquals(listOf("Desk lamp", "Bent neck", "Office", "Quantity: 1", "Tote: " + tote.substringBefore('-')), detail(item))
        // The detail screen reloads with the new text and the same photo list as the backend.
        assertEquals(after, photos(item, R.id.itemDetailPhotosRecyclerView))
    }

    @Test
    fun deletingAnItemBySwipingLeftAndFromItsDetail() {
        signIn()
        val tote = makeTote("Desk", "Office")
        addItem(tote, "Lamp")
        addItem(tote, "Stapler")
        val screen = toteScreen(tote)
        val list = itemList(screen.get(), 2)
        swipe(screen.get().findViewById(R.id.recyclerViewToteInfo), 0, ItemTouchHelper.LEFT)
        // Cancelling the delete dialog keeps both items in the backend.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, items(tote)!!.size)
        swipe(screen.get().findViewById(R.id.recyclerViewToteInfo), 0, ItemTouchHelper.LEFT)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitForBar(screen.get(), "Item was deleted successfully")
        // After the confirmed delete the first row, Lamp, is gone from the list and from the
        // backend.
        assertEquals(listOf("Stapler"), rows(list).map { it.findViewById<TextView>(R.id.textViewToteInfoCellTitle).text.toString() })
        assertEquals(listOf("Stapler"), items(tote)!!.map { it["title"].asString })

        rows(list)[0].performClick()
        screen.pause()
        val item = follow(screen.get())
        // Deleting from the detail screen confirms, shows the bar, and then closes the screen.
        shadowOf(item).clickMenuItem(R.id.actionEditItemDelete)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitForBar(item, "Item was deleted successfully")
        waitUntil("the detail to close") { item.isFinishing }
        // With its last item gone, `items(tote)` gives null for the tote.
        assertNull(items(tote))
        screen.resume()
        // On resume the tote screen shows the empty-tote hint.
        waitUntil("the emptied tote") { text(screen.get(), R.id.textViewNoItems) == "To add items to this tote, tap Add Item" }
    }

    @Test
    fun movingAnItemBySwipingRightAndScanningTheOtherLabel() {
        signIn()
        val from = makeTote("Desk", "Office")
        val to = makeTote("Shelf", "Office")
        listOf("Lamp", "Pens", "Stapler").forEach { addItem(from, it) }
        val screen = toteScreen(from)
        val list = itemList(screen.get(), 3)
        swipe(list, 0, ItemTouchHelper.RIGHT)
        // Scanning the label of the tote the item is already in is refused with a message, and the
        // item stays put.
        scan(screen.get(), codeImage(labelUrl(from)))
        waitForBar(screen.get(), "That item is already in that ToteScan label. Scan a different ToteScan label to move the item")
        swipe(list, 0, ItemTouchHelper.RIGHT)
        scan(screen.get(), codeImage(labelUrl(to)))
        waitForBar(screen.get(), "Item was moved successfully")
        // A second move straight after: the screen pauses for the scanner and resumes with the move under way.
        swipe(list, 1, ItemTouchHelper.RIGHT)
        screen.pause()
        held { scan(screen.get(), codeImage(labelUrl(to))); screen.resume() }
        // The move counts as done once the shared moving flag is cleared and the progress bar is
        // hidden.
        waitUntil("the second move") { !ToteItemsModel.isMovingItem && screen.get().findViewById<View>(R.id.progressBarToteInfo).visibility == View.INVISIBLE }
        val titles = { l: RecyclerView -> rows(l).map { it.findViewById<TextView>(R.id.textViewToteInfoCellTitle).text.toString() } }
        assertEquals(listOf("Pens"), titles(list))
        assertEquals(listOf("Pens"), items(from)!!.map { it["title"].asString })
        // The source screen is paused before the target tote's screen is opened.
        screen.pause()
        // The two moved items are sorted before comparing, so their order in the list does not
        // matter.
        assertEquals(listOf("Lamp", "Stapler"), titles(itemList(toteScreen(to).get(), 2)).sorted())
    }

    @Test
    fun anItemTakesAtMostFivePhotos() {
        signIn()
        val (editor, _) = addScreen(toteScreen(makeTote("Desk", "Office")).get())
        // A lookup first adds one photo, so four more clicks reach the limit and the fifth is
        // refused with a message.
        lookUp(editor, "5012345678900")
        takePhotos(editor, 5)
        waitForBar(editor, "An item can have up to 5 photos")
        assertEquals(5, photos(editor, R.id.itemEditAddPhotosRecyclerView).size)
        lookUp(editor, "0036000291452")
        // A second lookup still fills the title but adds no sixth photo.
        assertEquals("Facial Tissues, 3-Ply, 120 ct", text(editor, R.id.textItemTitle))
        assertEquals(5, photos(editor, R.id.itemEditAddPhotosRecyclerView).size)
    }

    @Test
    fun aFailedSaveIsShownAndAddsNothing() {
        signIn()
        val tote = makeTote("Desk", "Office")
        val (editor, _) = addScreen(toteScreen(tote).get())
        editor.findViewById<EditText>(R.id.textItemTitle).setText("Lamp")
        // This backend call, made before the save, makes the save fail.
        api("rt" to "ct", *session(), "tid" to tote)
        shadowOf(editor).clickMenuItem(0)
        waitForBar(editor, "We were unable to save the information. Please try again")
        waitUntil("the editor to close") { editor.isFinishing }
        // The editor closes without an OK result, so the caller gets no new item, and the backend
        // holds none.
        assertNotEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertNull(items(tote))
    }
}

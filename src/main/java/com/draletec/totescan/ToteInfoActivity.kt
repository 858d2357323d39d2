/*
 * Displays one tote's header details and its item list, and lets the user add, search, move,
 * delete and clear items. A row swipe picks the action: a left swipe goes through a confirm dialog
 * to doItemDelete, and a right swipe opens the QR scanner, whose result lands in onActivityResult
 * and starts ToteItemsModel.moveItem. Requests go out through ToteItemsModel and TotesModel, and
 * their answers come back as NotificationCenter broadcasts to receiver objects that are given this
 * activity. m_selectedToteIdx carries the swiped row from the swipe to the later delete or move
 * step. m_ToteItemNeedsRefresh makes onResume reload the tote after a refresh broadcast.
 */
package com.draletec.totescan

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.draletec.totescan.Interface.ILoadMore
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.TotesModel
import com.draletec.totescan.Model.UserModel
import com.google.mlkit.vision.barcode.Barcode
import com.pd.chocobar.ChocoBar

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Shows one tote and its items in two lists: the full list and a search-results list.
 * mInSearchMode decides which one is visible once a search finds items, and the list that shows
 * decides which adapter m_selectedToteIdx points into.
 * Response receivers are registered only between onResume and onPause. The refresh receiver stays
 * registered from onCreate to onDestroy.
 */
class ToteInfoActivity : BaseActivity(), ILoadMore {
    val myself = this
    /**
     * Asks ToteItemsModel for its next page only when online; offline the request is dropped, not
     * queued for later.
     */
    override fun onLoadMore() {
        if(ToteScanApp.hasInternet()) {
            ToteItemsModel.next()
        }
    }

    /**
     * Starts true so the first onResume loads the tote. The refresh broadcast sets it again, and
     * onResume clears it when it starts a reload.
     */
    private var m_ToteItemNeedsRefresh = true

    /**
     * Only marks the flag; the actual reload waits for the next onResume, so a broadcast that
     * arrives while another screen is in front costs nothing until the user returns.
     */
    var toteItemNeedsRefreshReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            m_ToteItemNeedsRefresh = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tote_info)
        // The activity must be launched with this extra, since the !! throws without it. Every
        // later refresh, re-search and the header's short code use this id.
        toteGuuid = this.intent.getStringExtra("INTENT_EXTRA_TOTE_GUUID")!!

        // Registered for the activity's whole life, unlike the response receivers, which come and
        // go with onResume and onPause; the matching removal is in onDestroy.
        NotificationCenter.addObserver(this, NotificationType.ToteItemToRefresh, toteItemNeedsRefreshReceiver)

        // Both lists get the same vertical layout and divider lines. Their adapters are not set in
        // onCreate, and the casts to ToteInfoAdapter and ToteInfoSearchAdapter later in this class
        // assume they have been set by then.
        findViewById<RecyclerView>(R.id.recyclerViewToteInfo).layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerViewToteInfo).addItemDecoration(DividerItemDecoration(
            findViewById<RecyclerView>(R.id.recyclerViewToteInfo).context,
            LinearLayoutManager.VERTICAL
        ))

        findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).addItemDecoration(DividerItemDecoration(
            findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).context,
            LinearLayoutManager.VERTICAL
        ))


        // A right swipe opens the scanner to pick a destination tote, and the result comes back
        // under the move request code. A left swipe asks to confirm the delete.
        val swipeHandler = object : SwipeToDeleteCallback(this, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = findViewById<RecyclerView>(R.id.recyclerViewToteInfo).adapter as ToteInfoAdapter
                // Stored before any async work because doItemDelete, itemDeletedReceiver and the
                // move result all read it later. It is a position in whichever adapter is active at
                // the time of the swipe.
                m_selectedToteIdx = viewHolder.adapterPosition
                // Offline, nothing is sent and the swipe is undone.
                if(!ToteScanApp.hasInternet()) {
                    ChocoBar.builder().setActivity(this@ToteInfoActivity)
                        .setText("That action requires and internet connection.")
                        .setDuration(0)
                        .orange()
                        .show()
                    // Detaching and re-attaching the helper puts the swiped row back in place
                    // instead of leaving it swiped off screen. The same pair appears wherever a
                    // swipe is cancelled or finished without removing the item.
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
                }
                else if(!ToteItemsModel.isUpdatingItem && !ToteItemsModel.isRefreshing) {
                    // Swipe right moves the item to another tote, swipe left deletes it
                    if(direction == ItemTouchHelper.RIGHT)
                    {
                        val position = viewHolder.adapterPosition
                        // The row is restored at once; the item stays in the list until a move
                        // actually succeeds.
                        itemTouchHelper.attachToRecyclerView(null)
                        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
                        // Both branches launch the same QR scanner under the move request code;
                        // only the view that supplies the context differs.
                        if(mInSearchMode) {
                            val scanIntent = Intent(
                                findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).context,
                                CameraXLivePreviewActivity::class.java
                            )
                            scanIntent.putExtra("INTENT_EXTRA_BARCODE_TYPE", Barcode.FORMAT_QR_CODE)
                            scanIntent.putExtra("INTENT_EXTRA_ACTIVITY_TITLE", this@ToteInfoActivity.getString(R.string.scan_dest_label_for_move))
                            this@ToteInfoActivity.startActivityForResult(scanIntent, TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE)
                        }
                        else
                        {
                            val scanIntent = Intent(
                                findViewById<RecyclerView>(R.id.recyclerViewToteInfo).context,
                                CameraXLivePreviewActivity::class.java
                            )
                            scanIntent.putExtra("INTENT_EXTRA_BARCODE_TYPE", Barcode.FORMAT_QR_CODE)
                            scanIntent.putExtra("INTENT_EXTRA_ACTIVITY_TITLE", this@ToteInfoActivity.getString(R.string.scan_dest_label_for_move))
                            this@ToteInfoActivity.startActivityForResult(scanIntent, TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE)
                        }

                    }
                    else
                    {
                        // Read again before the dialog opens; doItemDelete uses it only if the
                        // user confirms.
                        m_selectedToteIdx = viewHolder.adapterPosition
                        showItemDeleteConfirmDialog()
                    }
                }
                else
                {
                    // While ToteItemsModel is updating or refreshing, the swipe is ignored and the
                    // row restored, so no second request starts against a list that may be about
                    // to change.
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
                }
            }
        }

        // Created last. The swipe callback reads itemTouchHelper only when a swipe happens, which
        // is after this assignment.
        itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
    }

    /**
     * Shows exactly one of the two lists, based on mInSearchMode. INVISIBLE keeps the hidden
     * list's layout space, so the two overlap in place. The visibility set here is what
     * showsSearchResults reads.
     */
    fun updateUIForSearch()
    {
        if(this.mInSearchMode) {
            findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewToteInfo).visibility = View.INVISIBLE
        }
        else {
            findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.recyclerViewToteInfo).visibility = View.VISIBLE

        }
    }

    /**
     * The list a row was swiped in: the search results once a search has found items. A search that
     * found nothing leaves the full list showing in search mode.
     */
    val showsSearchResults: Boolean
        get() = findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).visibility == View.VISIBLE

    /**
     * Looks up the item at m_selectedToteIdx in whichever list is visible now and hands it to
     * ToteItemsModel.deleteItem. The answer arrives later through itemDeletedReceiver.
     */
    fun doItemDelete() {
        findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
        itemTouchHelper.attachToRecyclerView(null)
        // Moves the helper onto the visible list, which also restores the swiped row. The lookup
        // below needs m_selectedToteIdx to still point at the item that was swiped.
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(if (showsSearchResults) R.id.recyclerView_tote_info_search else R.id.recyclerViewToteInfo))

        if(showsSearchResults)
        {
            val adapter = findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).adapter as ToteInfoSearchAdapter
            val model = adapter.toteItemsList[m_selectedToteIdx]
            ToteItemsModel.deleteItem(model)
        }
        else
        {
            val adapter = findViewById<RecyclerView>(R.id.recyclerViewToteInfo).adapter as ToteInfoAdapter
            val model = adapter.toteItemsList[m_selectedToteIdx]
            ToteItemsModel.deleteItem(model)
        }
    }

    /**
     * -1 until the first swipe. doItemDelete, onActivityResult and itemDeletedReceiver all index
     * with it, so nothing may change it between a swipe and those uses.
     */
    var m_selectedToteIdx: Int = -1
    /**
     * Confirming deletes through doItemDelete. Any other button restores the row, so the list
     * looks unchanged.
     */
    fun showItemDeleteConfirmDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which){
                DialogInterface.BUTTON_POSITIVE -> {
                    doItemDelete()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
                }

                else -> {
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
                }

            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete Item")
        builder.setMessage("Are you sure you want to delete this item? This cannot be undone.")

        builder.setPositiveButton("YES", dialogClickListener)

        builder.setNegativeButton("NO", dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        // Because this call comes after setCanceledOnTouchOutside(true), the dialog ends up not
        // cancelable: back presses and outside taps do not close it, and a button must be chosen.
        dialog.setCancelable(false)
        dialog.setOnCancelListener {
            itemTouchHelper.attachToRecyclerView(null)
            itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerViewToteInfo))
        }
        dialog.show()
    }

    /**
     * Handles ToteClearResponse for this screen: a cleared tote is reloaded.
     */
    var toteInfoUpdatedReceiver: BroadcastReceiver = ToteInfoUpdatedReceiver(this)

    /**
     * Success removes the row at m_selectedToteIdx from the adapter of the list that shows. Both
     * must be unchanged since doItemDelete, or a different row goes.
     */
    var itemDeletedReceiver: BroadcastReceiver = ItemDeletedReceiver(this)

    /**
     * Watches the full list from onCreate on. doItemDelete may move it to the search list, and
     * each cancelled swipe or dialog moves it back to the full list.
     */
    lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Null until onCreateOptionsMenu first runs; onResume uses it to find the SearchView for the
     * re-search.
     */
    private var mOptionsMenu: Menu? = null
    var searchReceiver: BroadcastReceiver = SearchReceiver(this)
    /**
     * Set by a non-empty submit and cleared when the search view collapses. On its own it does not
     * make the results list visible.
     */
    var mInSearchMode = false

    var itemMovedReceiver: BroadcastReceiver = ItemMovedReceiver(this)

    /**
     * Handles GetToteResponse for the tote set with ToteItemsModel.setToteID.
     */
    var toteItemsInfoReceiver: BroadcastReceiver = ToteItemsInfoReceiver(this)

    /**
     * Registers the five response receivers for the time the screen is in front, then reloads only
     * if a refresh was requested.
     */
    override fun onResume() {
        super.onResume()
        NotificationCenter.addObserver(this, NotificationType.ToteClearResponse, toteInfoUpdatedReceiver)
        NotificationCenter.addObserver(this, NotificationType.GetToteResponse, toteItemsInfoReceiver)
        NotificationCenter.addObserver(this, NotificationType.ItemDeletedResponse, itemDeletedReceiver)
        NotificationCenter.addObserver(this, NotificationType.SearchResponse, searchReceiver)
        NotificationCenter.addObserver(this, NotificationType.ItemMovedResponse, itemMovedReceiver)

        // While a move is under way the list stays as it is, so its answer removes the moved row;
        // the reload waits for a later resume.
        if(m_ToteItemNeedsRefresh && !ToteItemsModel.isMovingItem) {
            m_ToteItemNeedsRefresh = false
            // ToteItemsModel is shared through its type, so the id is set again before every
            // reload; refreshInfo loads whichever id was set last.
            ToteItemsModel.setToteID(toteGuuid)
            findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
            ToteItemsModel.refreshInfo()

            // mInSearchMode is only set from the menu's query listener, but clearing the tote drops
            // the search item from the menu, and then there is no query to run again. Otherwise
            // the current query is searched again so the results match the reloaded data.
            if(mInSearchMode && mOptionsMenu?.findItem(R.id.app_bar_search_tote_info) != null)
            {
                var searchView = mOptionsMenu?.findItem(R.id.app_bar_search_tote_info)?.actionView as SearchView
                findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
                ToteItemsModel.searchFor(searchView.query.toString(), toteGuuid)
            }
        }
    }



    /**
     * Undoes exactly the five registrations made in onResume, so each later resume adds them once
     * again without duplicates. The refresh receiver is left in place.
     */
    override fun onPause() {
        NotificationCenter.removeObserver(this, toteInfoUpdatedReceiver)
        NotificationCenter.removeObserver(this, toteItemsInfoReceiver)
        NotificationCenter.removeObserver(this, itemDeletedReceiver)
        NotificationCenter.removeObserver(this, searchReceiver)
        NotificationCenter.removeObserver(this, itemMovedReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        NotificationCenter.removeObserver(this, toteItemNeedsRefreshReceiver)
        super.onDestroy()
    }

    /**
     * Request codes: the tote editor, add item, and the scan for a move destination.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // EditToteActivity returns the edited tote as JSON under the same key it was sent with. It
        // replaces toteInfo, and uiDataUpdated redraws the header and rebuilds the menu.
        if(requestCode == TOTESCANNER_EDIT_TOTE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK)
            {
                val jsonString: String? = data?.getStringExtra("INTENT_EXTRA_TOTE_ITEM_OBJ")
                val gson = Gson()
                toteInfo = gson.fromJson<ToteInfo>(jsonString, ToteInfo::class.java)

                uiDataUpdated()

                ChocoBar.builder().setActivity(this)
                    .setText("Tote information was saved successfully")
                    .setDuration(0)
                    .green()
                    .show()
            }

        }
        else if(requestCode == TOTESCANNER_ADD_ITEM_ACTIVITY_REQUEST_CODE) {
            // The tote id is already set from onResume, so refreshInfo reloads the same tote and
            // the new item shows up.
            if (resultCode == Activity.RESULT_OK)
            {
                findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
                ToteItemsModel.refreshInfo()
                ChocoBar.builder().setActivity(this)
                    .setText("Item information was added successfully")
                    .setDuration(0)
                    .green()
                    .show()
            }
        }
        else if(requestCode == TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE) {
            // Android delivers this result before onResume, so moveItem is already running when
            // onResume checks isMovingItem and skips its reload. A cancelled scan does nothing
            // here because the row was restored at swipe time.
            if (resultCode == Activity.RESULT_OK)
            {
                val result = data?.getStringExtra("TOTESCANNER_ACTIVITY_RESULT")

                // A scan counts as a tote label only if its text contains "totescan" in any case and
                // it has an "id" query parameter, which is the destination id.
                if(result?.lowercase()?.contains("totescan")!! && Uri.parse(result).let { it.isHierarchical && it.getQueryParameter("id") != null }) {
                    val toteGuidTo = Uri.parse(result).getQueryParameter("id")

                    // The item is looked up in the list showing now, using the index saved at
                    // swipe time. A destination equal to the item's own tote_guid is refused with
                    // a warning; otherwise moveItem starts and itemMovedReceiver gets its answer.
                    if (showsSearchResults) {
                        val adapter = findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).adapter as ToteInfoSearchAdapter
                        val model = adapter.toteItemsList.get(m_selectedToteIdx)
                        if(model.tote_guid == toteGuidTo)
                        {
                            ChocoBar.builder().setActivity(this)
                                .setText("That item is already in that ToteScan label. Scan a different ToteScan label to move the item")
                                .setDuration(6000)
                                .orange()
                                .show()
                        }
                        else
                        {
                            ToteItemsModel.moveItem(model, toteGuidTo!!)
                            findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
                        }
                    } else {
                        val adapter = findViewById<RecyclerView>(R.id.recyclerViewToteInfo).adapter as ToteInfoAdapter
                        val model = adapter.toteItemsList.get(m_selectedToteIdx)

                        if(model.tote_guid == toteGuidTo)
                        {
                            ChocoBar.builder().setActivity(this)
                                .setText("That item is already in that ToteScan label. Scan a different ToteScan label to move the item")
                                .setDuration(6000)
                                .orange()
                                .show()
                        }
                        else
                        {
                            ToteItemsModel.moveItem(model, toteGuidTo!!)
                            findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
                        }
                    }
                }
                else
                {
                    ChocoBar.builder().setActivity(this)
                        .setText("That is not a ToteScan label")
                        .setDuration(0)
                        .orange()
                        .show()
                }
            }

        }
    }

    private fun showNeedsInternet() {
        ChocoBar.builder().setActivity(this)
            .setText("That action requires and internet connection.")
            .setDuration(0)
            .orange()
            .show()
    }

    /**
     * Each of the three actions checks the connection first and returns true whether or not it
     * ran, so the superclass never handles them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionAddItem -> {
                if(ToteScanApp.hasInternet()) {
                    val intent = Intent(this, ItemEditAddActivity::class.java)
                    intent.putExtra(INTENT_EXTRA_TOTE_GUUID, toteInfo.guidcode)
                    this.startActivityForResult(intent, TOTESCANNER_ADD_ITEM_ACTIVITY_REQUEST_CODE)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                else {
                    showNeedsInternet()
                }
                return true
            }
            R.id.actioneEditTote -> {
                if(ToteScanApp.hasInternet()) {
                    val intent = Intent(this, EditToteActivity::class.java)
                    val gson = Gson()
                    // The tote goes out as JSON and comes back under the same key in
                    // onActivityResult's edit branch.
                    intent.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", gson.toJson(toteInfo))
                    this.startActivityForResult(intent, TOTESCANNER_EDIT_TOTE_ACTIVITY_REQUEST_CODE)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                else {
                    showNeedsInternet()
                }
                return true
            }
            R.id.actioneDeleteTote -> {
                if(ToteScanApp.hasInternet()) {
                    // Nothing is cleared until the user confirms in showClearConfirmDialog.
                    showClearConfirmDialog()
                }
                else {
                    showNeedsInternet()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the menu for onResume's re-search. Nothing is inflated until toteInfo is loaded and
     * has a uuid; uiDataUpdated calls invalidateOptionsMenu, so the menu is rebuilt once the data
     * arrives. A tote without a uuid gets no menu from here, search included.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        mOptionsMenu = menu
        if(this::toteInfo.isInitialized) {
            if(!toteInfo.uuid.isNullOrBlank()) {
                val inflater = menuInflater
                inflater.inflate(R.menu.edittotemenu, menu)

                val searchView = menu?.findItem(R.id.app_bar_search_tote_info)?.actionView as SearchView
                val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
                menu?.findItem(R.id.app_bar_search_tote_info)?.setOnActionExpandListener(object :
                    MenuItem.OnActionExpandListener {
                    // Expanding the search moves Add Item into the overflow to make room;
                    // collapsing puts it back as always shown.
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        // Return true to allow the action view to expand
                        searchView.setIconifiedByDefault(true)
                        searchView.setFocusable(true)
                        searchView.setIconified(false)
                        searchView.requestFocusFromTouch()
                        searchView.clearFocus()
                        val addItemMenuItem = menu?.findItem(R.id.actionAddItem)
                        addItemMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                        return true
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        // Return true to allow the action view to collapse
                        searchView.setQuery("", false)
                        searchView.clearFocus()
                        mInSearchMode = false
                        updateUIForSearch()
                        val addItemMenuItem = menu?.findItem(R.id.actionAddItem)
                        addItemMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        return true
                    }
                })

                searchView?.queryHint = "search..."
                searchView?.setIconifiedByDefault(true)
                searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))

                searchView?.setOnSearchClickListener(fun(view: View) {
                    val searchView = view as SearchView
                })

                searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Null or empty queries are ignored. Search mode is set even while a search is
                    // running, but a new request starts only when ToteItemsModel is not searching,
                    // so a query submitted meanwhile is not sent. Returning false also lets
                    // SearchView run its default submit handling.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        if(query != null && query.length > 0) {
                            mInSearchMode = true

                            if(!ToteItemsModel.isSearching) {
                                findViewById<ProgressBar>(R.id.progressBarToteInfo).visibility = View.VISIBLE
                                ToteItemsModel.searchFor(query, toteInfo.guidcode)
                            }
                        }

                        return false
                    }

                    // Typing alone never searches; only a submit does.
                    override fun onQueryTextChange(newText: String?): Boolean {
                        return false
                    }
                })

                searchView.setOnCloseListener(object:SearchView.OnCloseListener
                {
                    override fun onClose(): Boolean {
                        return false
                    }
                })
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only YES calls TotesModel.clearTote, and its answer goes to toteInfoUpdatedReceiver. NO does
     * nothing beyond closing the dialog.
     */
    private fun showClearConfirmDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which){
                DialogInterface.BUTTON_POSITIVE -> {
                    TotesModel.clearTote(toteInfo)
                }
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Clear Tote?")
        builder.setMessage("Are you sure you want to delete all items from this tote? This will also clear the title of this tote and make it available for re-use.  This is permanent and can't be undone.")

        builder.setPositiveButton("YES", dialogClickListener)

        builder.setNegativeButton("NO", dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(false)
        dialog.setOnCancelListener { Unit }
        dialog.show()
    }

    /**
     * Posts its work to the UI thread, so callers on other threads, such as response callbacks,
     * may use it. It does nothing until toteInfo is set; after that it rebuilds the menu and fills
     * in the header views.
     */
    fun uiDataUpdated() {
        runOnUiThread(Runnable {
            if (this@ToteInfoActivity::toteInfo.isInitialized) {
                invalidateOptionsMenu()
                // A blank title shows a placeholder. The longer text that suggests editing appears
                // only when there is a uuid, which is also what makes onCreateOptionsMenu offer
                // the edit menu.
                if(toteInfo.title.isNullOrBlank())
                {
                    if(toteInfo.uuid.isNullOrBlank()) {
                        findViewById<TextView>(R.id.textViewToteInfoTitle).text = "(Untitled)"
                    }
                    else
                    {
                        findViewById<TextView>(R.id.textViewToteInfoTitle).text = "(Untitled) - Edit tote to set a title"
                    }
                }
                else
                {
                    findViewById<TextView>(R.id.textViewToteInfoTitle).text = toteInfo.title
                }


                // Only the part of toteGuuid before the first dash is shown: for ab12-cd34-ef the
                // label reads Tote - ab12. toteGuuid must contain a dash, because indexOf returns
                // -1 otherwise and substring(0, -1) throws.
                val dashIndex = toteGuuid.indexOf('-')
                val displayCode = toteGuuid.substring(0,dashIndex)

                if(toteInfo.uuid.isNullOrBlank()) {
                    findViewById<TextView>(R.id.textViewToteInfoLocationProfile).text =
                        toteInfo.location
                    findViewById<TextView>(R.id.textViewToteInfoToteGuid).text =
                        "Tote - " + displayCode
                }
                else
                {
                    // With a uuid, the profile title is appended without a space; a location of
                    // Garage and a proftitle of Home give Garage(Home).
                    findViewById<TextView>(R.id.textViewToteInfoLocationProfile).text =
                        toteInfo.location + "(" + toteInfo.proftitle + ")"
                    findViewById<TextView>(R.id.textViewToteInfoToteGuid).text =
                        "Tote - " + displayCode
                }

                // The unlocked icon shows only for non-private totes. INVISIBLE keeps its space,
                // so the header does not shift.
                if(toteInfo.private.boolean){
                    findViewById<ImageView>(R.id.imageViewToteInfoUnlocked).visibility = View.INVISIBLE
                }
                else {
                    findViewById<ImageView>(R.id.imageViewToteInfoUnlocked).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Posts a form with the ad source and the user's two ids to BACKEND_URL and returns at once.
     * enqueue runs the call on OkHttp's own threads, so the reply reaches the callback off the UI
     * thread. Each call builds a new OkHttpClient.
     */
    fun pullAdInfo(adSource: String) {
        val client = OkHttpClient()
        val uuid = UserModel.getUserUUID()
        val auth = UserModel.getUserAuthUUID()

        val requestbody:RequestBody = FormBody.Builder()
            .add("rt", "gai")
            .add("aduuid", adSource)
            .add("uuid", uuid)
            .add("authuuid", auth)
            .build()

        var request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestbody)
            .build()

        // PullAdInfoCallback parses the reply and shows the ad.
        client.newCall(request).enqueue(PullAdInfoCallback(this))
    }

    /**
     * Set from the edit result. uiDataUpdated and onCreateOptionsMenu check isInitialized before
     * using it, while the menu actions and the search submit read it directly.
     */
    lateinit var toteInfo: ToteInfo
    /**
     * Set in onCreate from the launch extra, before any other code reads it.
     */
    lateinit var toteGuuid: String
}

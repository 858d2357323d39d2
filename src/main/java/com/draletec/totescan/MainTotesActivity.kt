/*
 * Runs the main screen, which lists the user's totes, switches the active profile, searches totes
 * and items, and scans labels to open a tote or to move an item into one. User actions call
 * TotesModel, UserModel and ToteItemsModel, and their replies come back as broadcasts through
 * NotificationCenter to the receivers declared here. Those receivers update the two RecyclerViews,
 * the profile spinner, the progress indicators and ChocoBar messages. Most receivers are
 * registered in onResume and removed in onPause. Two refresh-flag receivers live from onCreate to
 * onDestroy, so changes made on other screens are acted on when this one resumes. Shared fields
 * such as m_selectedToteIdx and mInSearchMode link a swipe or a search to the dialog, scan result
 * or reply that completes it.
 */
package com.draletec.totescan

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.draletec.totescan.Interface.ILoadMore
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.TotesModel
import com.draletec.totescan.Model.UserModel
import com.google.mlkit.vision.barcode.Barcode
import com.pd.chocobar.ChocoBar

import java.util.Locale

import org.jetbrains.anko.backgroundColor

/**
 * Implements ILoadMore so the totes adapter can ask this activity for the next page. Its own
 * OnQueryTextListener methods return false and take no action.
 */
class MainTotesActivity : BaseActivity(), ILoadMore, SearchView.OnQueryTextListener {

    /**
     * Alias for the activity, used inside listener objects where this would name the listener, for
     * example as the ChocoBar host and as the Intent context.
     */
    internal val myself = this
    /**
     * Spinner position of the active profile, or -1 before updateProfileSpinner first runs. The
     * spinner is set back to it when a change is refused offline or when "(Manage Profiles)" is
     * picked.
     */
    private var m_currProfIdx = -1
    private var mDoOnce = true  //The spinner adapter is only set up on the first call to updateProfileSpinner()
    /**
     * Set by the ToteToRefresh and ToteItemToRefresh receivers and cleared by onResume once it
     * reloads. updateProfileSpinner also sets the first flag when the active profile index
     * changes.
     */
    internal var m_ToteNeedsRefresh = false
    internal var m_ToteItemNeedsRefresh = false
    /**
     * False until the first onResume ends, so the first resume leaves the spinner to
     * userInfoUpdatedReceiver.
     */
    private var mFirstAppeared = false
    /**
     * Kept from onCreateOptionsMenu so onResume and reloadAfterChange can reach the search field
     * and its query. It is null until the menu has been created.
     */
    internal var mOptionsMenu: Menu? = null
    /**
     * Built at the end of onCreate for the main totes list. It is detached and reattached after
     * each swipe so the swiped row is drawn back in place.
     */
    lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Position of the last swiped row in whichever list was showing. The clear dialog and the
     * move-scan result read it later, after the swipe callback has returned.
     */
    internal var m_selectedToteIdx: Int = -1
    /**
     * True while search results cover the totes list. It chooses the search branch in onResume, in
     * reloadAfterChange and in updateUIForSearch.
     */
    internal var mInSearchMode: Boolean = false

    /**
     * Registered in onCreate rather than onResume, so it still records the flag while another
     * screen is in front.
     */
    var toteNeedsRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            m_ToteNeedsRefresh = true
        }
    }

    /**
     * This receiver and the one below only report the outcome of a change and reload on success;
     * see ChangeResultReceiver.
     */
    var itemMovedReceiver: BroadcastReceiver = ItemMovedReceiver(this)
    var itemDeletedReceiver: BroadcastReceiver = ItemDeletedReceiver(this)

    var toteItemNeedsRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            m_ToteItemNeedsRefresh = true
        }
    }

    var userInfoUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // isSuccess arrives as a string. Boolean.valueOf gives true only for "true" in any
            // letter case, so a missing extra counts as a failure and nothing happens.
            val isSuccess = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
            val ret = intent.getStringExtra("ret")

            val iRet = Integer.parseInt(ret)
            if (isSuccess) {
                // A ret of -300 returns the user to the start screen signed out. Any other
                // successful reply refills the profile spinner from the updated user info.
                if (iRet == -300) {
                    signOutToStart()
                } else {
                    updateProfileSpinner()
                }
            }
        }
    }

    /**
     * Marks the logout, signs out and clears the item cache before StartActivity opens. NEW_TASK
     * together with CLEAR_TASK removes this activity and the rest of the back stack, and the
     * logout extra is passed to StartActivity.
     */
    internal fun signOutToStart() {
        ToteScanApp.doLogout = true
        ToteScanApp.signOut()
        ToteItemsModel.clear()
        val intent = Intent(getApplicationContext(), StartActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("logout", true)
        startActivity(intent)
    }

    /**
     * These receivers are registered in onResume and removed in onPause, so replies that arrive
     * while the screen is paused are not handled here.
     */
    var toteInfoUpdatedReceiver: BroadcastReceiver = ToteInfoUpdatedReceiver(this)
    var searchReceiver: BroadcastReceiver = SearchReceiver(this)
    var getTotesReceiver: BroadcastReceiver = GetTotesReceiver(this)
    var forcedProfileChangedReceiver: BroadcastReceiver = ForcedProfileChangedReceiver(this)
    var internetConnectivityChangedReceiver: BroadcastReceiver = InternetConnectivityChangedReceiver(this)

    /**
     * Called by the totes adapter, which GetTotesReceiver connects through setLoadMore, when more
     * rows are needed. While offline it does nothing.
     */
    override fun onLoadMore() {
        if (ToteScanApp.hasInternet()) {
            TotesModel.next()
        }
    }

    /**
     * Builds the views and listeners once. The data arrives later through the receivers, and the
     * totes adapter itself is created only by GetTotesReceiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        setContentView(R.layout.activity_main_totes)

        // Starts loading the user's profiles. The reply reaches userInfoUpdatedReceiver, which
        // fills the spinner.
        UserModel.refreshInfo()
        // These two observers stay registered until onDestroy, so refresh requests raised from
        // other screens are not lost.
        NotificationCenter.addObserver(ctx, NotificationType.ToteToRefresh, toteNeedsRefreshReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.ToteItemToRefresh, toteItemNeedsRefreshReceiver)

        val cardBackgroundColor = Color.parseColor("#DDDDDD")
        val scanBarcodeCard = findViewById<ConstraintLayout>(R.id.cardViewScanItemBarcode)
        scanBarcodeCard.backgroundColor = cardBackgroundColor
        val refreshAndProfileCard = findViewById<ConstraintLayout>(R.id.cardViewRefreshAndProfile)
        refreshAndProfileCard.backgroundColor = cardBackgroundColor

        // Each list gets its own layout manager and divider. The search list shares this layout
        // and is shown only in search mode.
        val layoutManager = LinearLayoutManager(ctx)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes)
        recyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        val searchLayoutManager = LinearLayoutManager(ctx)
        val searchRecyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
        searchRecyclerView.layoutManager = searchLayoutManager
        val searchDividerItemDecoration = DividerItemDecoration(searchRecyclerView.context, DividerItemDecoration.VERTICAL)
        searchRecyclerView.addItemDecoration(searchDividerItemDecoration)

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.isEnabled = true
        // A pull is ignored while offline or while a refresh already runs. In that case the
        // indicator the pull started must be switched off here, or it would keep spinning with no
        // reply to stop it.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (ToteScanApp.hasInternet()) {
                    if (!TotesModel.isRefreshing) {
                        TotesModel.refreshInfo()
                    } else {
                        swipeRefreshLayout.isRefreshing = false //Don't allow multiple refreshes...
                    }
                } else {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })

        // A button press does not show the indicator the way a pull does, so it is switched on
        // here before refreshing. Presses while offline or during a refresh do nothing.
        var button_refresh = findViewById<Button>(R.id.buttonMainTotesRefresh)
        button_refresh.setOnClickListener { view ->
            // Code here executes on main thread after user presses button
            if (ToteScanApp.hasInternet()) {
                if (!TotesModel.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = true
                    TotesModel.refreshInfo()
                }
            }
        }

        var buttonMainTotesScanToteBarcode = findViewById<Button>(R.id.buttonScanExisting)
        // Opens the QR scanner only when online. The scanned text comes back in onActivityResult
        // under TOTESCANNER_ACTIVITY_REQUEST_CODE.
        buttonMainTotesScanToteBarcode.setOnClickListener { view ->
            if (ToteScanApp.hasInternet()) {
                val intent = Intent(this, CameraXLivePreviewActivity::class.java)
                intent.putExtra("INTENT_EXTRA_BARCODE_TYPE", Barcode.FORMAT_QR_CODE)
                this.startActivityForResult(intent, TOTESCANNER_ACTIVITY_REQUEST_CODE)
            }
        }

        var spinnerMainTotesProfile = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
        spinnerMainTotesProfile.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Positions 0 to size-1 are profiles, and position size is the trailing "(Manage
            // Profiles)" entry. With profiles Home and Garage, position 1 activates Garage and
            // position 2 opens the profile manager.
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // While offline the choice is undone by restoring m_currProfIdx, so the spinner
                // keeps showing the profile whose totes are listed.
                if (!ToteScanApp.hasInternet()) {
                    var spinnerMainTotesProfile = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
                    spinnerMainTotesProfile.setSelection(m_currProfIdx)
                } else {
                    val profiles = UserModel.getUserInfo().profiles
                    if ((UserModel.getUserInfo().profiles.size) == position) {
                        //Last entry is "(Manage Profiles)": restore the selection and open the profile manager
                        var spinnerMainTotesProfile = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
                        spinnerMainTotesProfile.setSelection(m_currProfIdx)

                        val context = spinnerMainTotesProfile.context
                        val intent = Intent(context, ManageProfilesActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else {
                        val profileEntry = profiles[position]
                        // Only when setActiveProfile returns true are the stored index updated and
                        // the totes list reloaded for the new profile, with the indicator shown.
                        if (UserModel.setActiveProfile(profileEntry.profile_uuid, profileEntry.title)) {
                            m_currProfIdx = currentProfIdx()
                            val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                            swipeRefreshLayout.isRefreshing = true
                            TotesModel.refreshInfo()
                        }
                    }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
                // Puts the label text back when the spinner reports no selection.
                val selectProfileLabel = findViewById<TextView>(R.id.textViewMainTotesSelectProfile)
                selectProfileLabel.text = "Profile:"
            }
        }

        // Handles swipes on the main totes list only. The search results list gets its own helper,
        // built by SearchReceiver.
        val callback = object : SwipeToDeleteCallback(ctx, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                var recyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes)
                var adapter = recyclerView.adapter as MainTotesAdapter

                if (direction == ItemTouchHelper.RIGHT) {
                    //Swipe right edits the tote
                    val editPos = viewHolder.adapterPosition
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById(R.id.recyclerView_main_totes))
                    val recyclerViewMainTotes = findViewById<RecyclerView>(R.id.recyclerView_main_totes)
                    val context = recyclerViewMainTotes.context
                    val intentEdit = Intent(context, EditToteActivity::class.java)
                    val gson = Gson()
                    // The row's toteInfo is turned into JSON with Gson and handed to
                    // EditToteActivity as a string extra.
                    intentEdit.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", gson.toJson(adapter.getMainTotesAdapterList()[editPos]?.toteInfo!!))
                    startActivityForResult(intentEdit, TOTESCANNER_EDIT_TOTE_ACTIVITY_REQUEST_CODE)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                } else {
                    //Swipe left clears the tote
                    m_selectedToteIdx = viewHolder.adapterPosition
                    showClearConfirmDialog()
                }
            }
        }
        // Stored in the field so the clear dialog's button and cancel handlers can reset it as
        // well.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.recyclerView_main_totes))

    }

    /**
     * Search mode shows the results list, hides the pull-to-refresh list and disables the profile
     * spinner and refresh button, so the totes list cannot change under the results. Leaving
     * search mode reverses each step. INVISIBLE keeps the hidden views' space in the layout.
     */
    internal fun updateUIForSearch() {
        if (mInSearchMode) {
            var searchRecyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
            searchRecyclerView.visibility = View.VISIBLE

            var spinnerView = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
            spinnerView.isEnabled = false
            spinnerView.isClickable = false
            var refreshButton = findViewById<Button>(R.id.buttonMainTotesRefresh)
            refreshButton.isEnabled = false
            refreshButton.isClickable = false
            var swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            swipeRefreshLayout.visibility = View.INVISIBLE
        }
        else {
            var searchRecyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
            searchRecyclerView.visibility = View.INVISIBLE

            var spinnerView = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
            spinnerView.isEnabled = true
            spinnerView.isClickable = true
            var refreshButton = findViewById<Button>(R.id.buttonMainTotesRefresh)
            refreshButton.isEnabled = true
            refreshButton.isClickable = true
            var swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            swipeRefreshLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Asks before clearing the tote at m_selectedToteIdx. Every way the dialog closes, whether
     * YES, NO or cancel, resets itemTouchHelper so the swiped main-list row returns to place.
     */
    internal fun showClearConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Clear Tote?")
        builder.setMessage("Are you sure you want to delete all items from this tote? This will also clear the title of this tote and make it available for re-use.  This is permanent and can't be undone.")
        val clearDialogListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE ->
                {
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById(R.id.recyclerView_main_totes))
                    // While the search results show, the index points into them. Its search result
                    // is turned into a ToteInfo, with blank strings and 0 for the three fields a
                    // search result does not carry.
                    if (findViewById<RecyclerView>(R.id.recyclerView_main_totes_search).visibility != View.VISIBLE) {
                        var adapter: MainTotesAdapter? = null
                        var recyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes)
                        adapter = recyclerView.adapter as MainTotesAdapter
                        var toteRow: TotesAndSections? = adapter.getMainTotesAdapterList()[m_selectedToteIdx]
                        // TotesModel.clearTote reports back to toteInfoUpdatedReceiver, which is
                        // registered for ToteClearResponse.
                        TotesModel.clearTote(toteRow!!.toteInfo!!)
                    }
                    else {
                        var adapter: MainTotesSearchAdapter? = null
                        var recyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
                        adapter = recyclerView.adapter as MainTotesSearchAdapter
                        var searchResult: TSSearchResulItem = adapter.getMainTotesAdapterList()[m_selectedToteIdx]
                        val toteToClear = ToteInfo(searchResult.search, searchResult.private, searchResult.profile_uuid, searchResult.created, searchResult.guidcode, searchResult.location, searchResult.title, searchResult.uuid, searchResult.status, "", 0, "")
                        TotesModel.clearTote(toteToClear)
                    }
                }

                else -> {
                    itemTouchHelper.attachToRecyclerView(null)
                    itemTouchHelper.attachToRecyclerView(findViewById(R.id.recyclerView_main_totes))
                }
            }// Cancel or no.
        }
        builder.setPositiveButton("YES", clearDialogListener)
        builder.setNegativeButton("NO", clearDialogListener)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(false)
        // Covers a dismissal that is neither YES nor NO, and resets the swiped row the same way.
        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                itemTouchHelper.attachToRecyclerView(null)
                itemTouchHelper.attachToRecyclerView(findViewById(R.id.recyclerView_main_totes))
            }
        })
        dialog.show()
    }

    /**
     * Returns the first index whose title equals the active profile name, or 0 if none matches.
     * With profiles Home and Garage and Garage active, it returns 1.
     */
    fun currentProfIdx(): Int {
        val userInfo = UserModel.getUserInfo()
        var currProf = UserModel.getUserProfName()
        var i = 0
        var currProfIdx = 0

        for (profileEntry in userInfo.profiles) {
            if (profileEntry.title.equals(currProf)) {
                currProfIdx = i
                break
            }
            i++
        }

        return currProfIdx
    }

    fun onItemClick(position: Int) {
    }

    /**
     * Rebuilds the spinner entries from the user info: each profile title, then "(Manage
     * Profiles)". Unlike currentProfIdx, this loop has no break, so with duplicate titles the last
     * match wins. With no match, index 0 is used.
     */
    fun updateProfileSpinner() {
        val userInfo = UserModel.getUserInfo()
        val profileNames = ArrayList<String>()
        var currProf = UserModel.getUserProfName()
        var currProfIdx = 0
        var i = 0
        for (profileEntry in userInfo.profiles) {
            profileNames.add(profileEntry.title)
            if (profileEntry.title.equals(currProf)) {
                currProfIdx = i
            }
            ++i
        }
        // Appended last, so its position equals profiles.size, which is the value onItemSelected
        // checks for.
        profileNames.add("(Manage Profiles)")

        // The adapter is created on the first call. Later calls refill it, so added or deleted
        // profiles show.
        if (mDoOnce) {
            mDoOnce = false
            var spinnerMainTotesProfile = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
            val profilesAdapter = ArrayAdapter(applicationContext, R.layout.simple_drop_down_item, profileNames)
            spinnerMainTotesProfile.adapter = profilesAdapter
        } else {
            (findViewById<Spinner>(R.id.spinnerMainTotesProfile).adapter as ArrayAdapter<String>).run { clear(); addAll(profileNames) }
        }

        // Only a changed index moves the selection and asks for a totes refresh. Because
        // m_currProfIdx starts at -1, the first call always does both. For example, with Garage
        // active at index 1, the first call selects 1 and sets m_ToteNeedsRefresh, which onResume
        // then acts on.
        if (m_currProfIdx != currProfIdx) {
            m_currProfIdx = currProfIdx

            var spinnerMainTotesProfile = findViewById<Spinner>(R.id.spinnerMainTotesProfile)
            spinnerMainTotesProfile.setSelection(currProfIdx)

            m_ToteNeedsRefresh = true
        }
    }

    /**
     * Creates the action bar menu and wires the search field. Expanding opens the field,
     * submitting starts a search, and collapsing returns to the totes list.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menutest, menu)

        mOptionsMenu = menu

        val searchItem = menu?.findItem(R.id.app_bar_search)
        val searchView = searchItem?.actionView as SearchView

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Track when we go into / out of search mode
        menu.findItem(R.id.app_bar_search).setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Opens the field un-iconified and then clears its focus. Returning true lets the item
            // expand.
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                searchView?.setIconifiedByDefault(true)
                searchView?.setFocusable(true)
                searchView?.setIconified(false)
                searchView?.requestFocusFromTouch()

                searchView?.clearFocus()

                return true
            }

            // Returning true lets the item collapse. Search mode ends here, not when a search
            // finishes.
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                //When you collapse, clear out the text in the search view
                searchView.setQuery("", false)
                searchView.clearFocus()

                mInSearchMode = false
                updateUIForSearch()

                return true
            }
        })

        searchView.setQueryHint("Tote, item, or keyword...")
        searchView.setIconifiedByDefault(true)
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnSearchClickListener(NoOpClickListener)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

            // mInSearchMode is set for any non-empty query, before the length check. A search
            // already running makes a submit do nothing further. A two-letter query such as "ab"
            // only shows the warning. A query such as "box" shows the progress bar and searches,
            // and the results arrive at SearchReceiver.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if ((query != null) && (query.length > 0)) {
                    mInSearchMode = true

                    if (!TotesModel.isSearching) {
                        if (query.toString().length < 3) {
                            ChocoBar.builder().setActivity(myself)
                                .setText("You must enter 3 or more characters to search")
                                .setDuration(0)
                                .orange()
                                .show()
                        } else {
                            val progressBar = findViewById<ProgressBar>(R.id.progressBarMainTotes)
                            progressBar.visibility = View.VISIBLE
                            TotesModel.searchFor(query)
                        }
                    }
                }
                return false
            }
        })

        searchView.setOnCloseListener(SearchCloseListener)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both handled items return false after acting. Any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.actionBuyLabels -> {
                showBuyOptionsDialog()
                false
            }
            R.id.actionSettings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The positive button opens the in-app purchase screen, and the neutral one opens the shop
     * page in a browser through ACTION_VIEW. Cancelling does neither.
     */
    private fun showBuyOptionsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Buy ToteScan labels")
        builder.setMessage("You can purchase ToteScan labels two ways:\n\n1) You can buy as an in-app purchase and have your labels emailed to you to print yourself.\n\n2) Buy online and have pre-printed ready to peel and stick ToteScan labels shipped to you.")
        val myDiDlg = DialogInterface.OnClickListener { di, i ->
            when (i) {
                DialogInterface.BUTTON_NEUTRAL ->
                {
                    val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.label-store.example/shop/?id=2"))    //Buy and ship
                    startActivity(intent2)
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    val intent = Intent(this, InAppActivity::class.java)
                    startActivity(intent)
                }
            }
        }
        builder.setPositiveButton("Download and print", myDiDlg)
        builder.setNeutralButton("Buy and ship", myDiDlg)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.setOnCancelListener(ClearConfirmCancelListener())
        dialog.show()
    }

    /**
     * Handles two scanner results. A plain scan opens the scanned tote, and a move scan moves the
     * search item at m_selectedToteIdx into the scanned tote. Any other request code, and any
     * result that is not RESULT_OK, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TOTESCANNER_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                val str = data?.getStringExtra("TOTESCANNER_ACTIVITY_RESULT")
                // Lowercasing lets the check also accept "ToteScan" or "TOTESCAN". Text without
                // that word, such as a product barcode, only gets the warning.
                val strLower = str?.lowercase(Locale.getDefault())
                val hasSubstring = strLower?.contains("totescan")
                if (hasSubstring!!) {
                    val aUri = Uri.parse(str)
                    // Text such as "totescan:box" is no URL and has no query to read.
                    val toteUUID = if (aUri.isHierarchical) aUri.getQueryParameter("id") else null
                    // The id query parameter is passed to ToteInfoActivity as the tote to show,
                    // with the usual slide transition.
                    if (toteUUID != null) {
                        val intent = Intent(myself, ToteInfoActivity::class.java)
                        intent.putExtra("INTENT_EXTRA_TOTE_GUUID", toteUUID)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else {
                        ChocoBar.builder().setActivity(this)
                            .setText("That is not a ToteScan label")
                            .setDuration(0)
                            .orange()
                            .show()
                    }
                }
                else {
                    ChocoBar.builder().setActivity(this)
                        .setText("That is not a ToteScan label")
                        .setDuration(0)
                        .orange()
                        .show()
                }
            }
        }
        else if (requestCode == TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE) {
            // Move scans are started from the search swipe helper, which sets m_selectedToteIdx to
            // the item row before opening the scanner.
            if (resultCode == Activity.RESULT_OK) {

                val str = data?.getStringExtra("TOTESCANNER_ACTIVITY_RESULT")
                val strLower = str?.lowercase(Locale.getDefault())
                val hasSubstring = strLower?.contains("totescan")
                if (hasSubstring!!) {
                    val aUri = Uri.parse(str)
                    // Text such as "totescan:box" is no URL and has no query to read.
                    val toteUUID = if (aUri.isHierarchical) aUri.getQueryParameter("id") else null
                    if (toteUUID != null) {
                        // The item is read from the search adapter, since move scans start only
                        // from search results.
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
                        val adapter = recyclerView.adapter as MainTotesSearchAdapter
                        val searchResultItemToBeMoved = adapter.getMainTotesAdapterList()[m_selectedToteIdx]
                        val progressBar = findViewById<ProgressBar>(R.id.progressBarMainTotes)
                        progressBar.visibility = View.VISIBLE
                        // The search result is copied into a ToteItem. Integer.parseInt throws
                        // NumberFormatException if its quantity text is not a whole number.
                        // itemMovedReceiver reports the outcome and hides the progress bar shown
                        // above.
                        val aToteItem = ToteItem(searchResultItemToBeMoved.tote_guid, searchResultItemToBeMoved.search, Integer.parseInt(searchResultItemToBeMoved.quantity), searchResultItemToBeMoved.produrl, searchResultItemToBeMoved.created, searchResultItemToBeMoved.description, searchResultItemToBeMoved.title, searchResultItemToBeMoved.uuid, searchResultItemToBeMoved.pics, searchResultItemToBeMoved.rec_id, searchResultItemToBeMoved.location, "")
                        ToteItemsModel.moveItem(aToteItem, toteUUID)
                    } else {
                        ChocoBar.builder().setActivity(this)
                            .setText("That is not a ToteScan label")
                            .setDuration(0)
                            .orange()
                            .show()
                    }
                } else {
                    ChocoBar.builder().setActivity(this)
                        .setText("That is not a ToteScan label")
                        .setDuration(0)
                        .orange()
                        .show()
                }
            }
        }
    }

    /**
     * Registers the reply receivers for the time the screen is in front, loads the totes if the
     * model is not loaded, and acts on the refresh flags set while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()

        val ctx = this
        NotificationCenter.addObserver(ctx, NotificationType.UserInfoUpdatedResponse, userInfoUpdatedReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.ToteClearResponse, toteInfoUpdatedReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.GetTotesResponse, getTotesReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.InternetConnectivityChanged, internetConnectivityChangedReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.SearchResponse, searchReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.ForcedProfileChanged, forcedProfileChangedReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.ItemDeletedResponse, itemDeletedReceiver)
        NotificationCenter.addObserver(ctx, NotificationType.ItemMovedResponse, itemMovedReceiver)

        // Shows the indicator itself, because no pull started this load.
        if (!TotesModel.isLoaded) {
            val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            swipeRefreshLayout.isRefreshing = true
            TotesModel.refreshInfo()
        }
        if (!ToteScanApp.hasInternet()) {
            // While offline it calls showMessage(false), the same call the connectivity receiver
            // makes when the connection drops.
            showMessage(false)
        }

        //mFirstAppeared prevents updateProfileSpinner from being called first time through
        if (mFirstAppeared) {
            updateProfileSpinner()

            // In search mode, either flag reruns the current query if it has 3 or more characters,
            // and both flags are cleared before the totes list reloads. Outside search mode only
            // the tote flag triggers a reload. The item flag then stays set until a later resume
            // in search mode clears it.
            if ((m_ToteNeedsRefresh || m_ToteItemNeedsRefresh) && mInSearchMode) {
                val searchItem = mOptionsMenu?.findItem(R.id.app_bar_search)
                val searchView = searchItem?.actionView as SearchView
                val progressBar = findViewById<ProgressBar>(R.id.progressBarMainTotes)
                progressBar.visibility = View.VISIBLE
                if (searchView.query.toString().length >= 3) {
                    TotesModel.searchFor(searchView.query.toString())
                }
                m_ToteNeedsRefresh = false
                m_ToteItemNeedsRefresh = false

                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                swipeRefreshLayout.isRefreshing = true
                TotesModel.refreshInfo()
            } else if (m_ToteNeedsRefresh) {
                m_ToteNeedsRefresh = false

                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                swipeRefreshLayout.isRefreshing = true
                TotesModel.refreshInfo()
            }
        }
        // Set after the check, so only the very first resume skips the spinner update.
        mFirstAppeared = true
    }

    /**
     * Removes the eight observers added in onResume, before the superclass pause.
     */
    override fun onPause() {
        val ctx = this
        NotificationCenter.removeObserver(ctx, userInfoUpdatedReceiver)
        NotificationCenter.removeObserver(ctx, toteInfoUpdatedReceiver)
        NotificationCenter.removeObserver(ctx, getTotesReceiver)
        NotificationCenter.removeObserver(ctx, internetConnectivityChangedReceiver)
        NotificationCenter.removeObserver(ctx, searchReceiver)
        NotificationCenter.removeObserver(ctx, forcedProfileChangedReceiver)
        NotificationCenter.removeObserver(ctx, itemDeletedReceiver)
        NotificationCenter.removeObserver(ctx, itemMovedReceiver)

        super.onPause()
    }

    /**
     * Clears the totes model and then removes the two observers that were registered in onCreate.
     */
    override fun onDestroy() {
        TotesModel.clear()

        val ctx = this
        NotificationCenter.removeObserver(ctx, toteItemNeedsRefreshReceiver)
        NotificationCenter.removeObserver(ctx, toteNeedsRefreshReceiver)
        super.onDestroy()
    }

    // Searching is handled by the action bar SearchView's own listener
    override fun onQueryTextChange(query: String): Boolean {
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Shows the totes list after each gt reply: ret 1 and -1 show the model's list (with its
     * section rows), -300 signs out.
     */
    class GetTotesReceiver(private val activity: MainTotesActivity) : BroadcastReceiver() {
        /**
         * The indicator is stopped for any reply before ret is checked, so a failed load does not
         * leave it spinning. Replies other than 1, -1 and -300 change nothing else.
         */
        override fun onReceive(context: Context, intent: Intent) {
            activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            val ret = intent.getStringExtra("ret")
            if (ret == "-300") {
                activity.signOutToStart()
            } else if (ret == "1" || ret == "-1") {
                val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView_main_totes)
                val adapter = recyclerView.adapter as MainTotesAdapter?
                if (adapter == null) {
                    // The first successful reply creates the adapter and connects it to this
                    // activity's onLoadMore. Later replies reuse that adapter with the model's
                    // current list.
                    val newAdapter = MainTotesAdapter(recyclerView, TotesModel.totesList)
                    newAdapter.setLoadMore(activity)
                    recyclerView.adapter = newAdapter
                } else {
                    adapter.updateList(TotesModel.totesList)
                    adapter.notifyDataSetChanged()
                }
                // A page appended by scrolling keeps the scroll position.
                if (intent.getStringExtra("fromNext") != "true") {
                    recyclerView.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Refills the profile spinner when the user info has loaded without failure, and stops the
     * pull indicator either way.
     */
    class ForcedProfileChangedReceiver(private val activity: MainTotesActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Until the user info is loaded there are no profiles to show; its receiver updates
            // the spinner when it arrives.
            if (UserModel.triedLoading() && !UserModel.failedLoading()) {
                activity.updateProfileSpinner()
            }
            activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        }
    }

    /**
     * On each change, passes the current connectivity to showMessage.
     */
    class InternetConnectivityChangedReceiver(private val activity: MainTotesActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.showMessage(ToteScanApp.hasInternet())
        }
    }

    /**
     * Shows the search results (totes and items) in place of the totes list. A tote row swiped
     * right is edited and left is cleared; an item row swiped right is moved (scan) and left
     * is deleted.
     */
    class SearchReceiver(private val activity: MainTotesActivity) : BroadcastReceiver() {
        /**
         * The progress bar started by a search is hidden for every reply. On success the results
         * list is shown and search mode is set. A failure with ret -300 shows a no-results
         * message, and other failures show nothing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            activity.findViewById<ProgressBar>(R.id.progressBarMainTotes).visibility = View.INVISIBLE
            val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView_main_totes_search)
            if (intent.getStringExtra("isSuccess") == "true") {
                val adapter = recyclerView.adapter as MainTotesSearchAdapter?
                if (adapter == null) {
                    // The swipe helper is made only together with the first adapter. Later replies
                    // reuse both and never attach a second helper.
                    recyclerView.adapter = MainTotesSearchAdapter(recyclerView, TotesModel.searchList)
                    searchSwipeHelper(recyclerView).attachToRecyclerView(recyclerView)
                } else {
                    adapter.updateList(TotesModel.searchList)
                    adapter.notifyDataSetChanged()
                }
                activity.mInSearchMode = true
                activity.updateUIForSearch()
            } else if (intent.getStringExtra("ret") == "-300") {
                ChocoBar.builder().setActivity(activity).setText("No results found for your search")
                    .setDuration(0).orange().show()
            }
        }

        /**
         * helper is declared before it is assigned because the callback resets the same helper it
         * is passed to.
         */
        private fun searchSwipeHelper(recyclerView: RecyclerView): ItemTouchHelper {
            var helper: ItemTouchHelper? = null
            helper = ItemTouchHelper(object : SwipeToDeleteCallback(activity, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // The index is stored first because the clear dialog and the move-scan result
                    // read it later from this search list.
                    activity.m_selectedToteIdx = viewHolder.adapterPosition
                    // The row is put back in place; the action follows.
                    helper!!.attachToRecyclerView(null)
                    helper!!.attachToRecyclerView(recyclerView)
                    val found = (recyclerView.adapter as MainTotesSearchAdapter).getMainTotesAdapterList()[activity.m_selectedToteIdx]
                    // The row's view type tells tote rows from item rows. Offline, no action runs
                    // and only the message is shown.
                    val isTote = viewHolder.itemViewType == MainTotesSearchAdapter.VIEW_ITEM_TYPE_ITEM_TOTE
                    if (!ToteScanApp.hasInternet()) {
                        activity.showMessage(false)
                    } else if (isTote && direction == ItemTouchHelper.RIGHT) {
                        // Only the nine fields a search result carries are passed. The remaining
                        // ToteInfo parameters keep their defaults.
                        val toteInfo = ToteInfo(found.search, found.private, found.profile_uuid, found.created, found.guidcode, found.location, found.title, found.uuid, found.status)
                        val intentEdit = Intent(activity, EditToteActivity::class.java)
                        intentEdit.putExtra(INTENT_EXTRA_TOTE_ITEM_OBJ, Gson().toJson(toteInfo))
                        activity.startActivityForResult(intentEdit, TOTESCANNER_EDIT_TOTE_ACTIVITY_REQUEST_CODE)
                    } else if (isTote) {
                        // The dialog finds the search list visible and so clears the tote taken
                        // from the search adapter.
                        activity.showClearConfirmDialog()
                    } else if (direction == ItemTouchHelper.RIGHT) {
                        // The scanner is given a title string for the move. Its result returns
                        // under TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE and is handled in
                        // onActivityResult.
                        val intentScan = Intent(activity, CameraXLivePreviewActivity::class.java)
                        intentScan.putExtra(INTENT_EXTRA_BARCODE_TYPE, Barcode.FORMAT_QR_CODE)
                        intentScan.putExtra(INTENT_EXTRA_ACTIVITY_TITLE, activity.getString(R.string.scan_dest_label_for_move))
                        activity.startActivityForResult(intentScan, TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE)
                    } else {
                        // Deleting an item from search results asks for no confirmation.
                        // itemDeletedReceiver reports the outcome. As with a move, a quantity that
                        // is not a whole number makes Integer.parseInt throw.
                        activity.findViewById<ProgressBar>(R.id.progressBarMainTotes).visibility = View.VISIBLE
                        ToteItemsModel.deleteItem(ToteItem(found.tote_guid, found.search, Integer.parseInt(found.quantity), found.produrl, found.created, found.description, found.title, found.uuid, found.pics, found.rec_id, found.location))
                    }
                }
            })
            return helper
        }
    }

    /**
     * Tells the user the result of a change made from this screen (clearing a tote, deleting or
     * moving an item from the search results); on success the list and search results reload.
     */
    open class ChangeResultReceiver(private val activity: MainTotesActivity, private val done: String, private val failed: String) : BroadcastReceiver() {
        /**
         * Hides the progress bar for either outcome. Success shows the done text in green and
         * calls reloadAfterChange. Failure shows the failed text in orange and reloads nothing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            activity.findViewById<ProgressBar>(R.id.progressBarMainTotes).visibility = View.INVISIBLE
            if (intent.getStringExtra("isSuccess") == "true") {
                ChocoBar.builder().setActivity(activity).setText(done).setDuration(0).green().show()
                activity.reloadAfterChange()
            } else {
                ChocoBar.builder().setActivity(activity).setText(failed).setDuration(0).orange().show()
            }
        }
    }

    /**
     * Reports tote clears. It is registered for ToteClearResponse.
     */
    class ToteInfoUpdatedReceiver(activity: MainTotesActivity) : ChangeResultReceiver(activity,
        "Tote was cleared of contents successfully", "We were unable to clear the tote, please try again")

    /**
     * Reports item deletions from the search results. It is registered for ItemDeletedResponse.
     */
    class ItemDeletedReceiver(activity: MainTotesActivity) : ChangeResultReceiver(activity,
        "Item was deleted successfully", "We were unable to delete the item. Please try again")

    /**
     * Reports item moves made with a move scan. It is registered for ItemMovedResponse.
     */
    class ItemMovedReceiver(activity: MainTotesActivity) : ChangeResultReceiver(activity,
        "Item was moved successfully", "We were unable to move the item. Please try again")

    /**
     * Reloads the totes list and, in search mode, runs the current search again.
     */
    internal fun reloadAfterChange() {
        /**
         * If the menu has not been created yet, the cast yields null and only the totes list
         * reloads. A query shorter than 3 characters is not searched again, matching the submit
         * rule.
         */
        val searchView = mOptionsMenu?.findItem(R.id.app_bar_search)?.actionView as SearchView?
        if (mInSearchMode && searchView != null && searchView.query.length >= 3) {
            findViewById<ProgressBar>(R.id.progressBarMainTotes).visibility = View.VISIBLE
            TotesModel.searchFor(searchView.query.toString())
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        TotesModel.refreshInfo()
    }
}

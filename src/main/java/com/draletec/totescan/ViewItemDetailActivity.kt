/*
 * Shows one tote item that arrives as Gson JSON in the launching intent, with its text fields, a
 * horizontal photo strip, a short tote id and an optional buy-link card. onCreate decodes
 * toteItem, sets up the photo list and hands off to uiDataUpdated, which draws every field from
 * toteItem. Editing round-trips the item as JSON through ItemEditAddActivity, and onActivityResult
 * replaces toteItem and redraws. Deleting goes through a confirmation dialog to
 * ToteItemsModel.deleteItem, and its outcome comes back as an ItemDeletedResponse broadcast. That
 * broadcast only reaches this screen while it is resumed.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.draletec.totescan.Model.ToteItemsModel
import com.pd.chocobar.ChocoBar
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.Timer
import java.util.TimerTask

class ViewItemDetailActivity : BaseActivity(), ItemDetailPhotosAdapter.OnPhotoItemClickedListener {
    /**
     * Set in onCreate and replaced in onActivityResult. onCreateOptionsMenu checks isInitialized
     * because the menu may be built before this is assigned.
     */
    lateinit var toteItem:ToteItem

    /**
     * Handles the result of deleteItem. On success it shows a green bar and closes the screen; on
     * failure it shows a red bar and the screen stays open.
     */
    var itemDeletedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val progressBar =
                    findViewById<ProgressBar>(R.id.progressViewItem)
            // Hides the spinner that the delete dialog showed, whatever the outcome.
            progressBar.visibility = View.INVISIBLE
            // Boolean.valueOf is true only for the text "true", ignoring case. A missing extra or
            // any other text counts as a failure.
            val isSuccess = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
            val ret = intent.getStringExtra("ret").toInt()
            if (isSuccess) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        ChocoBar.builder().setActivity(this@ViewItemDetailActivity).setText("Item was deleted successfully").setDuration(0).green().show()
                        // The non-daemon timer thread calls finish() 1500 ms later, so the success
                        // bar is seen before the screen closes.
                        val timer = Timer("itemdeleted", false)
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                finish()
                                // Its one task has run, so the timer's thread ends.
                                timer.cancel()
                            }
                        }, 1500)
                    }
                })
            } else {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // Connectivity is checked when the response arrives, not when the delete
                        // was sent.
                        if (ToteScanApp.hasInternet())
                            ChocoBar.builder().setActivity(this@ViewItemDetailActivity).setText("We were unable to delete the item. Please try again").setDuration(0).red().show()
                        else
                            ChocoBar.builder().setActivity(this@ViewItemDetailActivity).setText("This action requires an internet connection").setDuration(0).red().show()
                    }
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)

        // The same extra key carries the item into the editor and back in onActivityResult.
        val itemJson = intent.getStringExtra("INTENT_EXTRA_TOTE_ITEM_OBJ")
        val gson = Gson()
        toteItem = gson.fromJson(itemJson, ToteItem::class.java)

        // Opens produrl in whatever app handles ACTION_VIEW. uiDataUpdated hides this card when
        // produrl is empty.
        findViewById<Button>(R.id.buttonBuyItemAmazon).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(toteItem.produrl)))
        }


        findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).context, DividerItemDecoration.HORIZONTAL))

        // Passing true makes uiDataUpdated build a new photo adapter instead of updating an
        // existing one.
        uiDataUpdated(true)
    }

    /**
     * Redraws the whole screen from toteItem. With forceNew true, or when the list has no adapter
     * yet, it builds a new ItemDetailPhotosAdapter. Otherwise it swaps the photo list into the
     * existing adapter.
     */
    private fun uiDataUpdated(forceNew: Boolean) {
        findViewById<TextView>(R.id.textViewItemDetailDescription).text = toteItem.description

        findViewById<TextView>(R.id.textViewItemDetailTitle).text = toteItem.title
        findViewById<TextView>(R.id.textViewItemDetailLocation).text = toteItem.location
        // Appends the number to the resource text. For example, a quantity of 3 shows as that
        // label followed by 3.
        findViewById<TextView>(R.id.textViewItemDetailQuantity).text = getString(R.string.quantitydetail) + toteItem.quantity

        var pics : List<String> = emptyList()
        // pics holds a JSON array of strings. When it is empty, the list stays emptyList and only
        // the "no images" label is shown.
        if(toteItem.pics.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewNoImagesItemDetail).visibility = View.INVISIBLE

            var moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val jsonAdapter = moshi.adapter<List<String>>(List::class.java)
            // Moshi is built here for each call. The raw List type reads JSON string elements as
            // Strings.
            pics = jsonAdapter.fromJson(toteItem.pics)!!
        }
        else {
            findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.textViewNoImagesItemDetail).visibility = View.VISIBLE
        }

        // A reload with forceNew false keeps the adapter and only refreshes its data.
        if(forceNew || findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).adapter == null) {
            findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).adapter = ItemDetailPhotosAdapter(
                findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView),
                pics!!,
                false
            )
        }
        else {
            (findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).adapter as ItemDetailPhotosAdapter)!!.updateList(pics)
            (findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).adapter as ItemDetailPhotosAdapter)!!.notifyDataSetChanged()
        }

        (findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).adapter as ItemDetailPhotosAdapter).setOnPhotoItemClickedListener(object :
            ItemDetailPhotosAdapter.OnPhotoItemClickedListener {
            // Captures this call's pics, so the gallery gets exactly the photos on screen. It
            // passes the tapped index and the list as an array.
            override fun onPhotoItemClicked(idx: Int) {
                val intent :Intent = Intent(applicationContext, ItemImagesGalleryViewActivity::class.java)

                var bundle :Bundle = Bundle()
                bundle.putInt("INTENT_EXTRA_IMAGE_IDX", idx)
                intent.putExtras(bundle)

                intent.putExtra("INTENT_EXTRA_IMAGES_ARRAY", pics!!.toTypedArray())

                startActivity(intent)
            }
        })

        // onCreate has added the divider already; a reload keeps that one.
        if (findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).itemDecorationCount == 0)
        findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.itemDetailPhotosRecyclerView).context, DividerItemDecoration.HORIZONTAL))

        // The short tote id is the text before the first '-'. For example, "ab12-cd34-ef" gives
        // "ab12". The guid must contain a '-', because substring(0, -1) throws.
        val toteIdx = toteItem.tote_guid.indexOf('-')
        val toteUUID = toteItem.tote_guid.substring(0, toteIdx)

        findViewById<TextView>(R.id.textViewItemDetailToteID).text = "Tote: " + toteUUID

        // GONE rather than INVISIBLE, so the card takes no space when there is no link.
        if(toteItem.produrl.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.cardViewBuyItemAmazon).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.cardViewBuyItemAmazon).visibility = View.VISIBLE
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The edit launch uses this request code. The edited item comes back as JSON under
        // the same extra key, and the whole screen is rebuilt from it.
        if (requestCode == TOTESCANNER_EDIT_ITEM_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            //refresh our info here
            //get our item, update tote item and uidataupdate
            val editedItem = data?.getStringExtra("INTENT_EXTRA_TOTE_ITEM_OBJ")
            val gson = Gson()
            toteItem = gson.fromJson(editedItem, ToteItem::class.java)

            uiDataUpdated(true)

            // This shows only after a RESULT_OK edit. A cancelled editor leaves the screen
            // unchanged.
            ChocoBar.builder().setActivity(this).setText("Item info updated successfully").setDuration(0).green().show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration is tied to the resumed state. A delete result that arrives while paused is
        // not seen here, and the spinner stays visible.
        NotificationCenter.addObserver(
            this,
            NotificationType.ItemDeletedResponse,
            itemDeletedReceiver
        )
    }

    override fun onPause() {
        NotificationCenter.removeObserver(this, itemDeletedReceiver)
        super.onPause()
    }

    // Photo taps are handled by the listener set on the adapter in uiDataUpdated
    override fun onPhotoItemClicked(idx: Int) {

    }

    /**
     * Both handled actions return true even when nothing is launched.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.actionEditItemEdit -> {
                // Without internet, the edit tap does nothing and shows no message.
                if (ToteScanApp.hasInternet()) {
                    val intent = Intent(this@ViewItemDetailActivity, ItemEditAddActivity::class.java)
                    val gson = Gson()
                    intent.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", gson.toJson(toteItem))
                    // The request code is what onActivityResult matches to accept the edited item.
                    startActivityForResult(intent, TOTESCANNER_EDIT_ITEM_ACTIVITY_REQUEST_CODE)

                    overridePendingTransition(
                            R.anim.slide_in_right, R.anim.slide_out_left
                    )
                }

                true
            }
            R.id.actionEditItemDelete -> {
                showDeleteDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Items with no uuid get no edit or delete menu at all.
        if (this::toteItem.isInitialized && !toteItem.uuid.isNullOrBlank()) {
            menuInflater.inflate(R.menu.edititemmenu, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both buttons share one listener. Only the positive button acts, and the negative button just
     * closes the dialog.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete Item")
        builder.setMessage("Are you sure you want to delete this item? This cannot be undone.")

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // doDelete sends nothing while an item update is in progress, so no spinner is
                    // shown then either.
                    if (ToteScanApp.hasInternet() && !ToteItemsModel.isUpdatingItem) {
                        val progressBar = findViewById<ProgressBar>(R.id.progressViewItem)
                        progressBar.visibility = View.VISIBLE

                        doDelete()
                    }
                }
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener {
        }
        dialog.show()
    }

    private fun doDelete() {
        if(!ToteItemsModel.isUpdatingItem) {
            // This repeats the guard because doDelete may be called without the dialog's check.
            // The screen does not close here; it waits for the broadcast.
            ToteItemsModel.deleteItem(this.toteItem)
        }
    }

}

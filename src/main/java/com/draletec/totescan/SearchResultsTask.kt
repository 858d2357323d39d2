/*
 * Shows a finished search in the activity's search list and wires swipe gestures onto it. The list
 * data always comes from ToteItemsModel.searchList. The first search creates a
 * ToteInfoSearchAdapter, and later searches refresh that same adapter. Each run builds a new
 * ItemTouchHelper, stores it in the activity and attaches it, so the activity's itemTouchHelper is
 * the one a later run detaches. A right swipe opens a QR scan for the move destination, and a left
 * swipe asks to confirm a delete; both first record the swiped row in m_selectedToteIdx.
 */
package com.draletec.totescan

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.ToteItemsModel
import com.google.mlkit.vision.barcode.Barcode

class SearchResultsTask(receiver: SearchReceiver, context: Context) : Runnable {
    private val receiver = receiver
    private val context = context
    override fun run() {

        this.receiver.activity.updateUIForSearch()

        // The adapter is read from the view each time, so null means no search has yet filled this
        // view.
        if(this.receiver.activity.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).adapter == null) {
            this.receiver.activity.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).adapter =
                ToteInfoSearchAdapter(
                    this.receiver.activity.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search),
                    ToteItemsModel.searchList
                )
        }
        else {
            val adapter =
                this.receiver.activity.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).adapter as ToteInfoSearchAdapter
            // updateList takes the fresh searchList, and notifyDataSetChanged then redraws every
            // row, since no finer change set is known.
            adapter.updateList(ToteItemsModel.searchList)
            adapter.notifyDataSetChanged()
            // The helper of the previous search is dropped, so one swipe acts once.
            this.receiver.activity.itemTouchHelper.attachToRecyclerView(null)
        }

        // The callback gets both horizontal directions, so onSwiped sees LEFT or RIGHT.
        val swipeDelete = object : SwipeToDeleteCallback(this.context,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                val adapter =
                    this@SearchResultsTask.receiver.activity.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).adapter as ToteInfoSearchAdapter

                if(viewHolder.itemViewType == ItemTouchHelper.ACTION_STATE_IDLE) {

               }
                // The position is read before the helper is reattached; it is NO_POSITION (-1) if
                // the row has already gone.
                this@SearchResultsTask.receiver.activity.m_selectedToteIdx = viewHolder.adapterPosition
                // detach and reattach so the swiped item is drawn back in place
                this@SearchResultsTask.receiver.activity.itemTouchHelper.attachToRecyclerView(null)
                this@SearchResultsTask.receiver.activity.itemTouchHelper.attachToRecyclerView(
                    this@SearchResultsTask.receiver.activity.findViewById<RecyclerView>(
                        R.id.recyclerView_tote_info_search
                    )
                )
                // Any direction other than RIGHT, which here means LEFT, takes the delete branch.
                if (direction == ItemTouchHelper.RIGHT) {

                    // start camera intent, dest tote scan
                    val context: Context =
                        this@SearchResultsTask.receiver.activity.findViewById<RecyclerView>(R.id.recyclerView_tote_info_search).context

                    // The scan result comes back to the activity under the move request code.
                    val intent = Intent(context, CameraXLivePreviewActivity::class.java)
                    // The scanner gets Barcode.FORMAT_QR_CODE as its barcode type and a title
                    // asking for the destination tote.
                    intent.putExtra(
                        "INTENT_EXTRA_BARCODE_TYPE",
                        Barcode.FORMAT_QR_CODE
                    )
                    intent.putExtra(
                        "INTENT_EXTRA_ACTIVITY_TITLE",
                        this@SearchResultsTask.receiver.activity.getString(R.string.scan_dest_label_for_move)
                    )
                    this@SearchResultsTask.receiver.activity.startActivityForResult(
                        intent,
                        TOTESCANNER_FOR_MOVE_ITEM_ACTIVITY_REQUEST_CODE
                    )

                } else {
                    this@SearchResultsTask.receiver.activity.m_selectedToteIdx =
                        viewHolder.adapterPosition
                    this@SearchResultsTask.receiver.activity.showItemDeleteConfirmDialog()
                }

            }
        }
        // The no-items label is hidden whether or not the search list has rows.
        val noItemsText = receiver.activity.findViewById<TextView>(R.id.textViewNoItems)
        noItemsText.visibility = View.INVISIBLE

        // Replacing this field drops the only reference to the old helper, which is why repeat
        // searches detach the old one above before this line.
        this.receiver.activity.itemTouchHelper = ItemTouchHelper(swipeDelete)
        this.receiver.activity.itemTouchHelper.attachToRecyclerView(this.receiver.activity.findViewById<RecyclerView>(
            R.id.recyclerView_tote_info_search))

    }
}

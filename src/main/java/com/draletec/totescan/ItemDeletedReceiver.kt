/*
 * Reacts to the broadcast that reports the result of an item delete on the tote info screen. It
 * hides the progress bar, then reads the isSuccess and ret string extras. On success it shows a
 * green bar and removes the selected item, at the activity's m_selectedToteIdx, from whichever
 * list is shown; in search mode it also removes that item from the full list by rec_id. On failure
 * only an orange bar is shown, and the lists stay as they are.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.pd.chocobar.ChocoBar

class ItemDeletedReceiver(private val activity: ToteInfoActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBarToteInfo)
        progressBar.visibility = View.INVISIBLE

        // toBoolean is true only for the text true in any letter case, so a missing extra counts
        // as failure.
        val isSuccess = (intent.getStringExtra("isSuccess").toBoolean())
        // The ret extra must be present and parse as an integer, or the receiver throws before any
        // list changes.
        var ret = intent.getStringExtra("ret")!!
        ret.toInt()
        if (isSuccess) {
            ChocoBar.builder().setActivity(activity)
                .setText("Item was deleted successfully")
                .setDuration(0)
                .green()
                .show()

            if (activity.showsSearchResults) {
                val recyclerView: RecyclerView = activity.findViewById(R.id.recyclerView_tote_info_search)
                val adapter: ToteInfoSearchAdapter =
                    recyclerView.adapter as ToteInfoSearchAdapter
                // The rec_id is read before removeAt, since afterward that index holds the next
                // item or is out of range.
                val deletedRecId = adapter.toteItemsList[activity.m_selectedToteIdx].rec_id
                adapter.toteItemsList.removeAt(activity.m_selectedToteIdx)
                adapter!!.notifyDataSetChanged()

                // Remove the same item from the full list as well
                val fullRecyclerView: RecyclerView = activity.findViewById(R.id.recyclerViewToteInfo)
                val fullAdapter: ToteInfoAdapter =
                    fullRecyclerView.adapter as ToteInfoAdapter
                val toteItemsList: MutableList<ToteItem> = fullAdapter.toteItemsList
                if(toteItemsList.size>0) {
                    var i = 0
                    var idx = -1
                    // idx keeps the last match, so with rec_ids [4, 7, 7] and a deleted 7, the
                    // entry at index 2 is removed; if nothing matches, the full list is left
                    // untouched.
                    for (item in toteItemsList) {
                        if (item.rec_id == deletedRecId) {
                            idx = i
                        }
                        i++
                    }
                    if (idx != -1) {
                        toteItemsList.removeAt(idx)
                        fullAdapter!!.notifyDataSetChanged()
                    }
                }
            } else {
                val recyclerView: RecyclerView = activity.findViewById(R.id.recyclerViewToteInfo)
                val adapter: ToteInfoAdapter =
                    recyclerView.adapter as ToteInfoAdapter
                adapter.toteItemsList.removeAt(activity.m_selectedToteIdx)
                adapter!!.notifyDataSetChanged()

            }

        }
        else{
            // The failure bar is posted through runOnUiThread, while the success path updates
            // views directly inside onReceive.
            activity.runOnUiThread {
                ChocoBar.builder().setActivity(activity)
                .setText("We were unable to delete the item. Please try again")
                .setDuration(0)
                .orange()
                .show()
            }


        }

    }
}

/*
 * Reacts to the broadcast that reports the result of moving an item out of the current tote. After
 * hiding the progress bar and reading the isSuccess and ret string extras, success posts one
 * runnable to the UI thread. That runnable shows a green bar and drops the selected entry, at
 * m_selectedToteIdx, from the shown list; in search mode it also drops the entry's rec_id match
 * from the full list. Failure posts only an orange bar. The item is removed from these lists, not
 * placed into another one.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.pd.chocobar.ChocoBar

class ItemMovedReceiver(private val activity: ToteInfoActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBarToteInfo)
        progressBar.visibility = View.INVISIBLE


        // A missing extra, or any text other than true in any letter case, is treated as failure.
        val isSuccess = (intent.getStringExtra("isSuccess").toBoolean())
        var ret = intent.getStringExtra("ret")!!
        // ret is required: a missing extra or a non-integer value throws before the result is
        // checked.
        ret.toInt()
        if (isSuccess) {
            // All list edits happen inside this runnable, after the bar is shown, so they run on
            // the UI thread.
            activity.runOnUiThread {
                ChocoBar.builder().setActivity(activity)
                    .setText("Item was moved successfully")
                    .setDuration(0)
                    .green()
                    .show()

                if (activity.showsSearchResults) {
                    val recyclerView: RecyclerView = activity.findViewById(R.id.recyclerView_tote_info_search)
                    val adapter: ToteInfoSearchAdapter =
                        recyclerView.adapter as ToteInfoSearchAdapter
                    // The item is captured before removeAt, so oldRecId and movedRecId both
                    // hold the rec_id of the removed entry.
                    val movedItem: ToteItem = adapter.toteItemsList[activity.m_selectedToteIdx]
                    val oldRecId = movedItem!!.rec_id
                    adapter.toteItemsList.removeAt(activity.m_selectedToteIdx)
                    adapter!!.notifyDataSetChanged()

                    // Remove the same item from the full list as well
                    val fullRecyclerView: RecyclerView = activity.findViewById(R.id.recyclerViewToteInfo)
                    val fullAdapter: ToteInfoAdapter =
                        fullRecyclerView.adapter as ToteInfoAdapter
                    val toteItemsList: MutableList<ToteItem> = fullAdapter.toteItemsList
                   val movedRecId = movedItem!!.rec_id
                    if(toteItemsList.size>0) {
                        var i = 0
                        var idx = -1
                        // The loop keeps the index of the last rec_id match, e.g. rec_ids [2, 9,
                        // 5] with 9 moved give idx 1; with no match idx stays -1 and nothing is
                        // removed.
                        for (item in toteItemsList) {
                            if (item.rec_id == movedRecId) {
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
                    // Outside search mode, m_selectedToteIdx indexes the full list directly, so it
                    // must still be in range when the broadcast arrives.
                    adapter.toteItemsList.removeAt(activity.m_selectedToteIdx)
                    adapter!!.notifyDataSetChanged()
                }
            }

        }
        else{
            activity.runOnUiThread {
                ChocoBar.builder().setActivity(activity)
                    .setText("We were unable to move the item. Please try again")
                    .setDuration(0)
                    .orange()
                    .show()
            }


        }

    }
}

/*
 * Runs on the UI thread when tote items are ready for the list. It may pull an ad, hides the
 * no-items label and makes the item list visible.
 */
package com.draletec.totescan

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ToteItemsScrollTask(receiver: ToteItemsInfoReceiver, fromNext : Boolean) : Runnable {
    private val receiver = receiver
    private val fromNext = fromNext
    override fun run() {

        // A source of 6 characters already triggers an ad pull here, though the loaded task would
        // skip it.
        if(this.receiver.activity.toteInfo.source.length > 5) {
            this.receiver.activity.pullAdInfo(this.receiver.activity.toteInfo.source);
        }
        // With fromNext false the list jumps back to the top; when true, the current scroll
        // position is kept.
        if(!this.fromNext) {
            this.receiver.activity.findViewById<RecyclerView>(R.id.recyclerViewToteInfo).scrollToPosition(0)
        }
        val noItemsText = receiver.activity.findViewById<TextView>(R.id.textViewNoItems)
        noItemsText.visibility = View.INVISIBLE

        val recyclerView = receiver.activity.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)
        recyclerView.visibility = View.VISIBLE

    }
}

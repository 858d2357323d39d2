package com.draletec.totescan

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * When fromNext is true, the current scroll position is kept. When it is false, the list jumps to
 * the top.
 */
class ToteItemsScrollTask(outer: ToteItemsInfoReceiver, fromNext : Boolean) : Runnable {
    private val outer = outer
    private val fromNext = fromNext
    override fun run() {

        // An ad is requested only when source is longer than 5 characters.
        if(this.outer.activity.toteInfo.source.length > 5) {
            this.outer.activity.pullAdInfo(this.outer.activity.toteInfo.source);
        }
        if(!this.fromNext) {
            this.outer.activity.findViewById<RecyclerView>(R.id.recyclerViewToteInfo).scrollToPosition(0)
        }
        // The empty-state text is hidden before the list is made visible.
        val noItemsText = outer.activity.findViewById<TextView>(R.id.textViewNoItems)
        noItemsText.visibility = View.INVISIBLE

        val recyclerView = outer.activity.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)
        recyclerView.visibility = View.VISIBLE

    }
}

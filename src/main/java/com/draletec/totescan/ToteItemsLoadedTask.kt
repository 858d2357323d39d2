/*
 * Runs on the UI thread once a tote's items are loaded and sets the empty-tote view. The item list
 * is made invisible and the no-items label visible, with text chosen by whether the tote has a
 * uuid.
 */
package com.draletec.totescan

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.ToteItemsModel

class ToteItemsLoadedTask(receiver: ToteItemsInfoReceiver) : Runnable {
    private val receiver = receiver
    override fun run() {
        // An ad is pulled only when the tote's source has at least 10 characters, while the scroll
        // task checks only for more than 5.
        if(this.receiver.activity.toteInfo.source.length >= 10) {
            this.receiver.activity.pullAdInfo(this.receiver.activity.toteInfo.source);
        }

        val recyclerView = receiver.activity.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)
        recyclerView.visibility = View.INVISIBLE

        val noItemsText = receiver.activity.findViewById<TextView>(R.id.textViewNoItems)
        noItemsText.visibility = View.VISIBLE

        // A blank or null uuid shows No Items, and a tote with a uuid gets a prompt to add items.
        if(ToteItemsModel.toteInfo.uuid.isNullOrBlank()) {
            receiver.activity.findViewById<TextView>(R.id.textViewNoItems).text = "No Items"
        }
        else {
            receiver.activity.findViewById<TextView>(R.id.textViewNoItems).visibility = View.VISIBLE
            receiver.activity.findViewById<TextView>(R.id.textViewNoItems).text = "To add items to this tote, tap Add Item"
        }

        // uiDataUpdated is called last, after the views above are set.
        this.receiver.activity.uiDataUpdated()
    }
}

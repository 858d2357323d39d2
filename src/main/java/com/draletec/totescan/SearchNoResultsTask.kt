/*
 * Runs on the UI thread when a search comes back empty. It hides the no-items label and shows an
 * orange ChocoBar with duration 0 saying nothing was found.
 */
package com.draletec.totescan

import android.view.View
import android.widget.TextView
import com.pd.chocobar.ChocoBar

class SearchNoResultsTask(receiver: SearchReceiver) : Runnable {
    private val receiver = receiver
    override fun run() {

        val noItemsText = receiver.activity.findViewById<TextView>(R.id.textViewNoItems)
        noItemsText.visibility = View.INVISIBLE
        ChocoBar.builder().setActivity(receiver.activity)
            .setText("No results found for your search")
            .setDuration(0)
            .orange()
            .show()
    }
}

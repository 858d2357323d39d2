package com.draletec.totescan

import android.view.View
import android.widget.TextView
import com.pd.chocobar.ChocoBar

/**
 * Hides the empty-list text and reports the empty search with an orange bar instead.
 */
class SearchNoResultsTask(outer: SearchReceiver) : Runnable {
    private val outer = outer
    override fun run() {

        val noItemsText = outer.activity.findViewById<TextView>(R.id.textViewNoItems)
        noItemsText.visibility = View.INVISIBLE
        ChocoBar.builder().setActivity(outer.activity)
            .setText("No results found for your search")
            .setDuration(0)
            .orange()
            .show()
    }
}

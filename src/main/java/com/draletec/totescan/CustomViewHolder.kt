/*
 * Holds a list row whose click opens ToteInfoActivity for tote rows, passing the tote's guidcode
 * as an extra and sliding the new screen in from the right. Clicks on other row types, or while
 * ToteScanApp.hasInternet() is false, do nothing.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolder
    (itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Must be assigned before a tote row is clicked, otherwise reading it throws.
    lateinit var toteObj: TotesAndSections

    init {
        itemView.setOnClickListener {
            // if its a tote holder, showing the details, otherwise we'll do nothing.
            if (itemViewType == MainTotesAdapter.VIEW_ITEM_TYPE_ITEM_TOTE) {
                if (ToteScanApp.hasInternet()) {
                    val intent = Intent(
                        itemView.context,
                        ToteInfoActivity::class.java
                    )
                    intent.putExtra(INTENT_EXTRA_TOTE_GUUID, toteObj.toteInfo?.guidcode)
                    itemView.context.startActivity(intent)
                    (itemView.context as Activity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        }
    }
}

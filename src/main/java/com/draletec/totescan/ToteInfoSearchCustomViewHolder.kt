/*
 * Holds one tote-info row. When the row is tapped and internet is available, it opens
 * ViewItemDetailActivity with the row's ToteItem as Gson JSON and an empty location name, then
 * plays a slide transition.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

class ToteInfoSearchCustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Must be set by onBindViewHolder before any tap, or the click throws.
     */
    lateinit var toteObj: ToteItem

    init {
        itemView.setOnClickListener {
            if (ToteScanApp.hasInternet()) {
                val intent = Intent(itemView.context, ViewItemDetailActivity::class.java)
                intent.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", Gson().toJson(toteObj)) // pass tote_obj to other activity
                intent.putExtra("INTENT_EXTRA_LOCATION_NAME", "")
                itemView.context.startActivity(intent)
                (itemView.context as Activity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }
}

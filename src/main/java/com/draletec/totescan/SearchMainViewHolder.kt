/*
 * Makes each row of the main search list open a detail screen for its TSSearchResulItem when
 * tapped. The listener is registered once in init but reads toteObj only at click time, so toteObj
 * must be set before the first tap or the lateinit access throws. Taps do nothing while
 * ToteScanApp.hasInternet reports no connection.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

class SearchMainViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(ToteScanApp.hasInternet()) {
                    // Rows of VIEW_ITEM_TYPE_ITEM_TOTE open ToteInfoActivity by guidcode; every
                    // other view type opens ViewItemDetailActivity.
                    if (itemViewType == MainTotesSearchAdapter.VIEW_ITEM_TYPE_ITEM_TOTE) {
                        val intent = Intent(itemView.context, ToteInfoActivity::class.java)
                        intent.putExtra("INTENT_EXTRA_TOTE_GUUID", toteObj.guidcode)
                        // The cast for the transition requires the view's context to be an
                        // Activity, in both branches.
                        itemView.context.startActivity(intent)
                        (itemView.context as Activity).overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                        )
                    } else {
                        // The result is copied into a ToteItem with an empty proftitle and sent as
                        // Gson JSON under INTENT_EXTRA_TOTE_ITEM_OBJ.
                        val toteItem = ToteItem(
                            tote_guid = toteObj.tote_guid,
                            search = toteObj.search,
                            quantity = toteObj.quantity.toInt(),
                            produrl = toteObj.produrl,
                            created = toteObj.created,
                            description = toteObj.description,
                            title = toteObj.title,
                            uuid = toteObj.uuid,
                            pics = toteObj.pics,
                            rec_id = toteObj.rec_id,
                            location = toteObj.location,
                            proftitle = ""
                        )
                        val intent =
                            Intent(itemView.context, ViewItemDetailActivity::class.java)

                        intent.putExtra(
                            "INTENT_EXTRA_TOTE_ITEM_OBJ",
                            Gson().toJson(toteItem)
                        )
                        intent.putExtra(
                            "INTENT_EXTRA_LOCATION_NAME",
                            ""
                        )
                        itemView.context.startActivity(intent)
                        (itemView.context as Activity).overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                        )
                    }
                }
            }
        })
    }

    lateinit var toteObj: TSSearchResulItem
}

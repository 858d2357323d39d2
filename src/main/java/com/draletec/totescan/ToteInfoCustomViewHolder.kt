/*
 * Holds one tote item row and, when it is tapped while internet is available, opens
 * ViewItemDetailActivity with the item as Gson JSON and an empty location name, sliding in from
 * the right.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.gson.Gson

class ToteInfoCustomViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

    /**
     * Assigned by ToteInfoAdapter.onBindViewHolder, and a tap before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toteObj: ToteItem;

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                //open the item detail screen

                if(ToteScanApp.hasInternet()){
                    val intent = Intent(itemView.context, ViewItemDetailActivity::class.java);
                    intent.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", Gson().toJson(toteObj))
                    intent.putExtra("INTENT_EXTRA_LOCATION_NAME", "");
                    itemView.context.startActivity(intent)
                    (itemView.context as Activity).overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }

            }

        })
    }

}

/*
 * Row holder that, when tapped, reports its current adapter position to the MyLabelsListAdapter
 * listener instead of keeping a reference to its item.
 */
package com.draletec.totescan

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class MyLabelsViewHolder(itemView: View, cListener: MyLabelsListAdapter.OnLabelsItemClickedListener) : RecyclerView.ViewHolder(itemView) {

    private var labelsClickListener: MyLabelsListAdapter.OnLabelsItemClickedListener ?= cListener;

    init {
        itemView.setOnClickListener({
            labelsClickListener?.onLabelsItemClicked(getAdapterPosition());
        });
    }
}

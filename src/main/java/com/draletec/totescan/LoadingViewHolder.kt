package com.draletec.totescan

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

/**
 * A ViewHolder class to represent the loading item
 */
class LoadingViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    /**
     * Nullable because findViewById returns null when the layout lacks progress_bar.
     */
    var progressBar: ProgressBar?

    init {
        progressBar = itemView.findViewById(R.id.progress_bar)
    }
}

/*
 * Wraps one location row and forwards taps on the whole row to the listener, along with the
 * profile last bound by the adapter; profObj is set in onBindViewHolder, and reading it before
 * then throws.
 */
package com.draletec.totescan

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ManageLocationsCustomViewHolder(itemView: View, cListener: ManageLocationsAdapter.OnLocationsItemClickedListener) : RecyclerView.ViewHolder(itemView) {

    lateinit var profObj: LocationProfile
    private var locationsClickListener: ManageLocationsAdapter.OnLocationsItemClickedListener? = cListener
    init {
        itemView.setOnClickListener {
            locationsClickListener?.onLocationsItemClicked(profObj)
        }
    }
}

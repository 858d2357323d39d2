/*
 * Binds a copied list of LocationProfile items to single-line rows showing each title, and gives
 * every row holder it creates the click listener. The listener must be set through
 * setOnLocationsItemClickedListener before the list creates its rows, because onCreateViewHolder
 * asserts that it is non-null.
 */
package com.draletec.totescan

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ManageLocationsAdapter(recyclerView: RecyclerView, val locationsList: List<LocationProfile>) : RecyclerView.Adapter<ManageLocationsCustomViewHolder>() {

    /**
     * A mutable copy, so later changes to the caller's list do not change which profile a position
     * maps to.
     */
    private val mLocationsList : MutableList<LocationProfile> = locationsList.toMutableList()
    var mOnLocationsItemClickedListener: OnLocationsItemClickedListener? = null

    interface OnLocationsItemClickedListener {
        fun onLocationsItemClicked(profObj: LocationProfile)
    }

    fun setOnLocationsItemClickedListener(l: OnLocationsItemClickedListener) {
        mOnLocationsItemClickedListener = l
    }

    override fun getItemCount(): Int { return mLocationsList.size }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManageLocationsCustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_single_item_info_row, parent,false)
        return ManageLocationsCustomViewHolder(view, mOnLocationsItemClickedListener!!)
    }

    override fun onBindViewHolder(holder: ManageLocationsCustomViewHolder, position: Int) {
        // The holder keeps the bound profile so that its click handler can pass it to the
        // listener.
        val profObj = mLocationsList[position]
        holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)?.text = profObj.title
        holder.profObj = profObj
    }
}

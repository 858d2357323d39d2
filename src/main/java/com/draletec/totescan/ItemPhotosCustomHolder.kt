/*
 * Holds one photo item in a RecyclerView and forwards taps on the whole item view to the adapter's
 * photo click listener.
 */
package com.draletec.totescan

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ItemPhotosCustomHolder(itemView: View,
                             cListener: ItemDetailPhotosAdapter.OnPhotoItemClickedListener,
                             picsList: Array<String>) : RecyclerView.ViewHolder(itemView) {
    private var photosClickListener: ItemDetailPhotosAdapter.OnPhotoItemClickedListener? = null

    init {
        photosClickListener = cListener

        itemView.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                if (photosClickListener != null){
                    // The position is read when the tap happens, not when the holder is created,
                    // so it follows rebinding to other items.
                    photosClickListener!!.onPhotoItemClicked(adapterPosition)
                }
            }
        })
    }
}

/*
 * Shows a list of ToteItem rows in a RecyclerView, each filled in from tote_info_row with title,
 * description, quantity and a thumbnail. The adapter keeps the caller's list by reference, so
 * updateList changes that same list in place. The thumbnail comes from parsing the item's pics
 * JSON and loading the first picture name through the shared Picasso instance.
 */
package com.draletec.totescan

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class ToteInfoSearchAdapter(
        recyclerView: RecyclerView,
        val toteItemsList: MutableList<ToteItem>) : RecyclerView.Adapter<ToteInfoSearchCustomViewHolder>() {

    /**
     * The same list as toteItemsList, which the rows are drawn from.
     */
    private val mToteItemsList = toteItemsList

    internal var isLoading: Boolean = false

    internal var totalItemCount: Int = 0

    override fun getItemCount(): Int {
        return toteItemsList.size
    }

    /**
     * Every position reports the same type, and onBindViewHolder checks this before it fills the
     * text and image views.
     */
    override fun getItemViewType(position: Int): Int {
        return MainTotesSearchAdapter.VIEW_ITEM_TYPE_ITEM_TOTE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToteInfoSearchCustomViewHolder {
        val vItem = LayoutInflater.from(parent.context).inflate(R.layout.tote_info_row, parent, false)
        return ToteInfoSearchCustomViewHolder(vItem)
    }

    fun updateList(newList: List<ToteItem>) {
        // If newList is the same object as the backing list, clear() would empty it before addAll
        // copied from it, and every row would be lost.
        if (newList === mToteItemsList) return
        mToteItemsList.clear()
        mToteItemsList.addAll(newList.toMutableList()) // addAll copies newList's items into mToteItemsList
    }
    /**
     * Only resets isLoading; the list and views stay as they are.
     */
    fun setLoaded() {
        isLoading = false
    }

    override fun onBindViewHolder(holder: ToteInfoSearchCustomViewHolder, position: Int) {

        val item: ToteItem
        val viewType = holder.itemViewType

            // position indexes toteItemsList directly, so it must be below getItemCount().
            item = toteItemsList[position]
            holder.toteObj = item // needed for opening an existing tote

            if (viewType == MainTotesSearchAdapter.VIEW_ITEM_TYPE_ITEM_TOTE_ITEM) {

                holder.itemView.findViewById<TextView>(R.id.textViewToteInfoCellTitle)?.text = item.title
                holder.itemView.findViewById<TextView>(R.id.textViewToteInfoCellDescription)?.text = item.description
                // quantity is Int?, so a null quantity is shown as "Quantity: null" by string
                // concatenation.
                holder.itemView.findViewById<TextView>(R.id.textViewQuantity)?.text = "Quantity: " + item.quantity

                val imageViewControl = holder.itemView.findViewById<ImageView>(R.id.imageViewToteInfoTn)

                // With a raw List adapter, JSON strings come back as String and numbers as Double.
                val jsonAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(List::class.java)

                // An empty pics string, or an empty array, loads the platform picture-frame
                // drawable instead of a remote thumbnail.
                // pics holds a JSON list of picture file names; the first one is shown as thumbnail
                val listPics = if (item.pics.length != 0) jsonAdapter.fromJson(item.pics) else null
                // listPics is also null when pics holds the JSON literal null. For example, pics =
                // ["a.jpg","b.jpg"] gives picUrl = PHOTO_THUMB_URL + "a.jpg".
                if (!listPics.isNullOrEmpty()) {

                    val picUrl = PHOTO_THUMB_URL + listPics?.get(0)

                    // If picassoWithCache is null, nothing loads, and a recycled image view keeps
                    // its earlier picture.
                    ToteScanApp.picassoWithCache?.load(picUrl)?.into(imageViewControl)

                } else {
                    ToteScanApp.picassoWithCache?.load(android.R.drawable.picture_frame)?.into(imageViewControl)
                }
            } else {
                holder.itemView.findViewById<ProgressBar>(R.id.progress_bar)?.isIndeterminate = true
            }

    }

}

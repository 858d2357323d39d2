package com.draletec.totescan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.squareup.picasso.Picasso

class MainTotesSearchAdapter (recyclerView: RecyclerView, val homeFeed: List<TSSearchResulItem>) : RecyclerView.Adapter<SearchMainViewHolder>(){

    /**
     * Private copy of homeFeed; updateList changes only this list and does not notify the adapter.
     */
    private val mHomeFeed: MutableList<TSSearchResulItem> = homeFeed.toMutableList()

    internal var totalItemCount = 0

    // Set numbers of List in RecyclerView.
    override fun getItemCount(): Int {
        return mHomeFeed.size
    }

    override fun getItemViewType(position: Int): Int {
        val feedItem: TSSearchResulItem = mHomeFeed[position]

        //rows without a tote_guid are totes
        //else they are items inside a tote
        if (feedItem.tote_guid!!.isNullOrEmpty()) {

            return VIEW_ITEM_TYPE_ITEM_TOTE
        }
        else  {
            return VIEW_ITEM_TYPE_ITEM_TOTE_ITEM
        }

    }

    internal var isLoading: Boolean = false


    fun updateList(newList: List<TSSearchResulItem>) {
        mHomeFeed.clear()
        mHomeFeed.addAll(newList.toMutableList())
    }

    fun getMainTotesAdapterList(): List<TSSearchResulItem> {
        return mHomeFeed
    }


    companion object {
        val VIEW_ITEM_TYPE_ITEM_TOTE = 1
        val VIEW_ITEM_TYPE_ITEM_TOTE_ITEM = 2
    }

    //onCreatViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchMainViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val rowView: View

        if (viewType == VIEW_ITEM_TYPE_ITEM_TOTE) {

            rowView = inflater.inflate(R.layout.main_totes_row, parent, false)

        }

        else {

            rowView = inflater.inflate(R.layout.tote_info_row, parent, false)


        }

        return SearchMainViewHolder(rowView)

    }

    //onBindViewHolder
    // Replace the contents of each view (invoked by the layout manager)
    // And in this case, we will set value .
    override fun onBindViewHolder(holder: SearchMainViewHolder, position: Int) {
        val viewType: Int = holder.itemViewType
        val currentItem: TSSearchResulItem = mHomeFeed[position]

        holder.toteObj = currentItem

         if (viewType == VIEW_ITEM_TYPE_ITEM_TOTE) {

            //We want the guidcode up until the first '-'
            //after that, we want to trim off the rest of the characters
            //to get the guid up until the first '-'
            val delimiter: Char = '-'
            // guidcode must be non-null and contain '-', or substring gets -1 and throws.
            // "ab12-cd34" shows as "ab12".
            val delimiterIdx = currentItem.guidcode?.indexOf(delimiter)!!
             val guidShortened: String? = currentItem.guidcode!!.substring(0, delimiterIdx)


            holder.itemView.findViewById<TextView>(R.id.textViewTotesRowCode)?.text = guidShortened

            if (currentItem?.title.isNullOrEmpty()) {
                holder.itemView.findViewById<TextView>(R.id.textViewTotesRowTitle)?.text = "(Untitled)"
            }
            else {
                holder.itemView.findViewById<TextView>(R.id.textViewTotesRowTitle)?.text = currentItem?.title?.toString()
            }

            if (currentItem!!.`private`.boolean) {
                holder.itemView.findViewById<ImageView>(R.id.imageViewTotesRowUnlocked)?.visibility = View.INVISIBLE
            }
            else {
                holder.itemView.findViewById<ImageView>(R.id.imageViewTotesRowUnlocked)?.visibility = View.VISIBLE
            }


        }

        else {
             val delimiter: Char = '-'
             // tote_guid must contain '-' here too, or substring throws.
             val delimiterIdx = currentItem.tote_guid!!.indexOf(delimiter)
             val guidShortened: String? = currentItem?.tote_guid!!.substring(0, delimiterIdx)

             holder.itemView.findViewById<TextView>(R.id.textViewToteInfoCellTitle)?.text = currentItem?.title
             holder.itemView.findViewById<TextView>(R.id.textViewToteInfoCellDescription)?.text = currentItem?.description
             holder.itemView.findViewById<TextView>(R.id.textViewQuantity)?.text = "Quantity: " + currentItem.quantity.toString()


             val imageViewTn = holder?.itemView?.findViewById<ImageView>(R.id.imageViewToteInfoTn)

             val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
             val adapter: JsonAdapter<List<*>> = moshi.adapter(List::class.java)

             // pics must be non-null. An empty string means no picture. Otherwise it is a JSON
             // array whose first element is a file name, so "[\"a.jpg\"]" loads the 180x180
             // resized "a.jpg"; an empty array means no picture too.
             val picList = if (currentItem?.pics!!.isNotEmpty()) adapter.fromJson(currentItem.pics) else null
             if (!picList.isNullOrEmpty()) {
                 val picFileNameResized180x180 = PHOTO_THUMB_URL + (picList?.get(0) as String?)
                 // If the shared Picasso instance is null, no image is loaded.
                 val picassoWithCache: Picasso? = ToteScanApp.picassoWithCache
                 picassoWithCache?.load(picFileNameResized180x180)?.into(imageViewTn)


             }
             else {
                 // The placeholder is set explicitly so a recycled row does not keep the previous
                 // item's picture.
                 val picassoWithCache: Picasso? = ToteScanApp.picassoWithCache
                 picassoWithCache?.load(android.R.drawable.picture_frame)?.into(imageViewTn)
             }

        }

    }

    //Interface
    fun setLoaded() {
        isLoading = false
    }

}

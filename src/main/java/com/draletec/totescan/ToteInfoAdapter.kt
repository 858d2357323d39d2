/*
 * Lists tote items in a RecyclerView, drawing any item whose quantity is -999 as a spinner row,
 * and asks for the next page when the last row comes into view. A scroll listener set up in init
 * calls loadMore.onLoadMore at the end of the list unless ToteItemsModel has no nextToken or is
 * refreshing. View types, inflation and binding all read the one list passed to the constructor,
 * and updateList refills that list in place, leaving the notify call to the caller.
 */
package com.draletec.totescan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Interface.ILoadMore
import com.draletec.totescan.Model.ToteItemsModel
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class ToteInfoAdapter(recyclerView: RecyclerView, val toteItemsList: MutableList<ToteItem>) : androidx.recyclerview.widget.RecyclerView.Adapter<ToteInfoCustomViewHolder>() {

    /**
     * Set through setLoadMore and null until then, so no page request is made before it is set.
     */
    internal var loadMore: ILoadMore? = null

    internal var isLoading: Boolean = false
    /**
     * Holds the last index, not the count: with 20 rows it is 19, which is the position
     * findLastVisibleItemPosition reports once the final row shows.
     */
    internal var totalItemCount: Int = 0

    companion object {
        val VIEW_ITEM_TYPE_ITEM: Int = 1
        val VIEW_ITEM_TYPE_LOADING: Int = 2
    }

    init {

        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if(ToteItemsModel.nextToken.isNullOrBlank()){
                    //No more next pages, don't bother checking if loaded, etc.
                    return;
                }

                // mToteItemsList is declared below this block, but onScrolled only runs after
                // construction has finished, so it is set by then.
                totalItemCount = mToteItemsList!!.size!! - 1
                var lastVisibleItem =
                        (recyclerView!!.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findLastVisibleItemPosition()


                // This runs on every scroll event, so onLoadMore can be called again for the same
                // last row until isRefreshing turns true or nextToken becomes blank.
                if (!ToteItemsModel.isRefreshing && totalItemCount == lastVisibleItem && loadMore != null) {
                    loadMore!!.onLoadMore()
                }


            }
        })
    }

    override fun getItemCount(): Int {
        return toteItemsList.size;
    }

    override fun getItemViewType(position: Int): Int {
        // Items and the paging row get distinct types, which onCreateViewHolder and
        // onBindViewHolder compare against.
        return if (mToteItemsList!!.get(position).quantity != null && mToteItemsList!!.get(position).quantity!!.equals(-999)) {
            VIEW_ITEM_TYPE_LOADING;
        }
        else
            VIEW_ITEM_TYPE_ITEM;
    }

    /**
     * Any viewType other than VIEW_ITEM_TYPE_ITEM inflates loading_layout, and both layouts are
     * wrapped in the same holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToteInfoCustomViewHolder {

        var itemView: View? = null

        val inflater = LayoutInflater.from(parent.context)

        if(viewType == VIEW_ITEM_TYPE_ITEM) {
            itemView = inflater.inflate(R.layout.tote_info_row, parent, false)
        }
        else {
            itemView = inflater.inflate(R.layout.loading_layout, parent, false)
        }

        return ToteInfoCustomViewHolder(itemView!!);
    }


    /**
     * The same list as toteItemsList, so the rows, view types and scrolling all read one list.
     */
    private val mToteItemsList: MutableList<ToteItem>? = toteItemsList

    fun updateList(newList: MutableList<ToteItem>) {
        // Passing the adapter's own list would clear it and then add back nothing, leaving it
        // empty, so that case returns early.
        if (newList === mToteItemsList) return
        if(mToteItemsList != null){
            mToteItemsList!!.clear();
        }
        if(mToteItemsList != null){
            // The rows change without any notify call here, so the caller must call
            // notifyDataSetChanged afterwards.
            mToteItemsList!!.addAll(newList.toMutableList())
        }
    }

    fun setLoadMore(loadMore: ILoadMore) {
        this.loadMore = loadMore
    }

    fun setLoaded() {
        isLoading = false
    }

    override fun onBindViewHolder(holder: ToteInfoCustomViewHolder, position: Int) {
        val viewType = holder.itemViewType;

        val tote: ToteItem? = toteItemsList.get(position)

        // Set for both row types, because the holder's click handler reads this lateinit field and
        // would throw if it had never been assigned.
        holder.toteObj = tote!!;

        if (viewType == VIEW_ITEM_TYPE_ITEM) {

            holder.itemView?.findViewById<TextView>(R.id.textViewToteInfoCellTitle)?.setText(tote?.title);
            holder.itemView?.findViewById<TextView>(R.id.textViewToteInfoCellDescription)?.setText(tote?.description);

            holder.itemView?.findViewById<TextView>(R.id.textViewQuantity)?.setText("Quantity: " + tote?.quantity);

            val thumbImageView = holder.itemView?.findViewById<ImageView>(R.id.imageViewToteInfoTn)

            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val adapter = moshi.adapter<List<String>>(List::class.java)

            val picsStr = tote?.pics;

            // pics holds a JSON array of strings, and only its first entry becomes the thumbnail.
            // A null or empty string, or an empty array, shows the placeholder instead.
            val picList = if (picsStr.isNullOrEmpty()) null else adapter.fromJson(picsStr)
            if(picList.isNullOrEmpty()) {
                ToteScanApp.picassoWithCache?.load(R.drawable.placeholder_img)?.into(thumbImageView)
            }
            else {
                // For pics of ["a.jpg","b.jpg"] this loads PHOTO_THUMB_URL followed by a.jpg, and
                // the other entries are not used.
                val firstImgUrl = PHOTO_THUMB_URL + picList?.get(0);

                ToteScanApp.picassoWithCache?.load(firstImgUrl)?.into(thumbImageView);
            }

        } else {
            // The spinner row binds no data and only sets its ProgressBar to indeterminate.
            holder.itemView?.findViewById<ProgressBar>(R.id.progress_bar)?.isIndeterminate = true;
        }
    }

}

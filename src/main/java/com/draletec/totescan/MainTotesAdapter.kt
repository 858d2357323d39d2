package com.draletec.totescan

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.draletec.totescan.Interface.ILoadMore
import com.draletec.totescan.Model.TotesModel

class MainTotesAdapter (recyclerView: RecyclerView, val homeFeed: List<TotesAndSections>) : RecyclerView.Adapter<CustomViewHolder>(){

    /**
     * Private copy of homeFeed; appendList and updateList change only this list, never the
     * caller's.
     */
    private val mHomeFeed: MutableList<TotesAndSections> = homeFeed.toMutableList()

    internal var totalItemCount = 0

    // Set numbers of List in RecyclerView.
    override fun getItemCount(): Int {
        return mHomeFeed.size
    }

    /**
     * A row with only a header is a section and a row with only toteInfo is a tote. A row with
     * both or neither becomes the loading row.
     */
    override fun getItemViewType(position: Int): Int {
        val feedItem: TotesAndSections = mHomeFeed[position]

        //if we have a section header in this row send it for section biz
        //else send it for tote biz
        if ((feedItem.header == null) && (feedItem.toteInfo != null)) {

            return VIEW_ITEM_TYPE_ITEM_TOTE
        } else if ((feedItem.header != null) && (feedItem.toteInfo == null)) {
            return VIEW_ITEM_TYPE_SECTION
        } else {
            return VIEW_ITEM_TYPE_LOADING
        }

    }

    // This listener will trigger the request to get data when Loading more.
    internal var loadMore: ILoadMore? = null
    internal var isLoading: Boolean = false


    /**
     * Neither this nor updateList notifies the adapter, so the caller has to after changing the
     * list.
     */
    fun appendList(listToAppend: List<TotesAndSections>) {
        mHomeFeed.addAll(listToAppend.toMutableList())
    }

    fun updateList(newList: List<TotesAndSections>) {
        mHomeFeed.clear()
        mHomeFeed.addAll(newList.toMutableList())
    }

    fun getMainTotesAdapterList(): List<TotesAndSections> {
        return mHomeFeed
    }


    fun setLoadMore(iLoadMore: ILoadMore) {
        this.loadMore = iLoadMore
    }

    companion object {
        val VIEW_ITEM_TYPE_SECTION = 3
        val VIEW_ITEM_TYPE_ITEM = 1
        val VIEW_ITEM_TYPE_LOADING = 2
        val VIEW_ITEM_TYPE_ITEM_TOTE = 4
    }

    //onCreatViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val rowView: View

        if (viewType == VIEW_ITEM_TYPE_ITEM_TOTE) {

            rowView = inflater.inflate(R.layout.main_totes_row, parent, false)

        }

        else if (viewType == VIEW_ITEM_TYPE_SECTION) {
            rowView = inflater.inflate(R.layout.table_section_row, parent, false)

        }

        else {
            // Any type other than tote or section, including VIEW_ITEM_TYPE_ITEM, gets the loading
            // layout.
            rowView = inflater.inflate(R.layout.loading_layout, parent, false)
        }

        return CustomViewHolder(rowView)

    }

    //onBindViewHolder
    // Replace the contents of each view (invoked by the layout manager)
    // And in this case, we will set value .
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val viewType: Int = holder.itemViewType
        val currentItem: TotesAndSections = mHomeFeed[position]

        holder.toteObj = currentItem

        if (viewType == VIEW_ITEM_TYPE_SECTION) {
            holder.itemView.findViewById<TextView>(R.id.textViewSection)?.setBackgroundColor(Color.parseColor("#DDDDDD"))
            holder.itemView.findViewById<TextView>(R.id.textViewSection)?.text = currentItem.header?.title?.toString()
        }

        else if (viewType == VIEW_ITEM_TYPE_ITEM_TOTE) {

            //We want the guidcode up until the first '-'
            //after that, we want to trim off the rest of the characters
            //to get the guid up until the first '-'
            val delimiter: Char = '-'
            // guidcode must be non-null and contain '-'. Without one, indexOf gives -1 and
            // substring throws. For "ab12-cd34-ef" the code shown is "ab12".
            val delimiterIdx = currentItem.toteInfo?.guidcode?.indexOf(delimiter)!!
            val guidShortened: String? = currentItem.toteInfo?.guidcode?.substring(0, delimiterIdx)


            holder.itemView.findViewById<TextView>(R.id.textViewTotesRowCode)?.text = guidShortened

            if (currentItem.toteInfo?.title.isNullOrBlank()) {
                holder.itemView.findViewById<TextView>(R.id.textViewTotesRowTitle)?.text = "(Untitled)"
            }
            else {
                holder.itemView.findViewById<TextView>(R.id.textViewTotesRowTitle)?.text = currentItem.toteInfo?.title?.toString()
            }

            // Private totes hide the unlocked icon but keep its space in the row.
            if (currentItem.toteInfo!!.`private`.boolean) {
                holder.itemView.findViewById<ImageView>(R.id.imageViewTotesRowUnlocked)?.visibility = View.INVISIBLE
            }
            else {
                holder.itemView.findViewById<ImageView>(R.id.imageViewTotesRowUnlocked)?.visibility = View.VISIBLE
            }


        }

        else {
            holder.itemView.findViewById<ProgressBar>(R.id.progress_bar)?.isIndeterminate = true
        }
    }

    //Interface
    fun setLoaded() {
        isLoading = false
    }

    init {
        //Pagination
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Allow scrollNextPage only if next_token isn't empty
                if (TotesModel.nextToken?.isNotBlank() == true) {
                    // Index of the last row. With 20 rows this is 19, so more are loaded once row
                    // 19 is the last visible one.
                    totalItemCount = mHomeFeed.size - 1
                    // The RecyclerView must use a LinearLayoutManager, or this cast throws.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    // No extra page is requested while the model is refreshing.
                    if (TotesModel.isRefreshing == false) {
                        if (totalItemCount == lastVisibleItem) {
                            if (loadMore != null) {
                                loadMore!!.onLoadMore()
                            }
                        }
                    }
                }
            }
        })
    }
}

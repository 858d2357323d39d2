/*
 * Shows a list of photo references in a RecyclerView, one row per entry, and each row has a delete
 * button that can be shown or hidden. The adapter copies the given list, then reads and edits only
 * that copy through its add, delete and update methods. When a row is bound, an entry for a photo
 * not yet uploaded is decoded from the local file. Any other entry is loaded as a thumbnail
 * through the shared Picasso instance. The click listener must be set before rows are created,
 * because each new holder receives it.
 */
package com.draletec.totescan

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.draletec.totescan.Interface.ILoadMore
import com.squareup.picasso.Callback

class ItemDetailPhotosAdapter(
    recyclerView: RecyclerView,
    val picsList: List<String>,
    var mShowDelete: Boolean
) : RecyclerView.Adapter<ItemPhotosCustomHolder>() {

    /**
     * Each holder receives this listener when it is created, and onCreateViewHolder asserts that
     * it is non-null.
     */
    var mOnPhotoItemClickedListener: OnPhotoItemClickedListener? = null

    internal var loadMore: ILoadMore? = null
    internal var isLoading: Boolean = false
    internal var totalItemCount: Int = 0

    // Working copy of picsList, so that edits never touch the original list.
    private val mPicsItemsList: MutableList<String>? = picsList.toMutableList()

    val picsItemsList: List<String>
        get() = mPicsItemsList!!

    /**
     * Returns an empty string when the list is empty. Otherwise idx must lie in 0 until size, or
     * get throws.
     */
    fun getItemByIdx(idx: Int): String {
        if ((mPicsItemsList!!.size) > 0) {
            return mPicsItemsList.get(idx)
        }
        return ""
    }

    override fun getItemCount(): Int {
        return (mPicsItemsList!!.size)
    }

    /**
     * Every position gets the same type, so the type check in onBindViewHolder always passes.
     */
    override fun getItemViewType(position: Int): Int {
        return VIEW_ITEM_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemPhotosCustomHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.photos_list_view_item_row, parent, false)
        // The holder gets an array copied from the list at this moment, so items added or removed
        // later are not in that holder's array.
        return ItemPhotosCustomHolder(view, mOnPhotoItemClickedListener!!, mPicsItemsList!!.toTypedArray())
    }

    /**
     * Only the list is edited here, so the caller must notify the adapter before the RecyclerView
     * shows the change.
     */
    fun deleteItemFromList(idx: Int) {
        mPicsItemsList?.removeAt(idx)
    }

    fun addItemToList(path: String) {
        mPicsItemsList?.add(path)
    }

    /**
     * newList is copied in after clearing, so later changes to newList do not reach the adapter.
     */
    fun updateList(newList: List<String>) {
        mPicsItemsList?.clear()
        mPicsItemsList?.addAll(newList.toMutableList())
    }

    override fun onBindViewHolder(holder: ItemPhotosCustomHolder, position: Int) {
        val viewType = holder.getItemViewType()
        val currUrl = mPicsItemsList?.get(position)

        if (viewType == VIEW_ITEM_TYPE_ITEM) {
            val imageView = holder.itemView.findViewById<ImageView>(R.id.imageViewItemPhotos)
            // Local photos that were not uploaded yet are loaded straight from the file.
            if (currUrl!!.contains("image_not_uploaded")) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(currUrl))
            } else {
                // Each entry is appended to PHOTO_THUMB_URL, so entries must hold only the part
                // that follows that prefix.
                val thumbUrl = PHOTO_THUMB_URL + currUrl
                ToteScanApp.picassoWithCache?.load(thumbUrl)
                    ?.into(imageView, object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception) {
                            // A photo that can't be loaded shows the placeholder; rebinding would
                            // only fail again.
                            imageView.setImageResource(R.drawable.placeholder_img)
                        }
                    })
            }
        }
        // Holders are reused, so visibility is set on every bind, and a change to mShowDelete
        // shows on rows bound afterwards. INVISIBLE keeps the button's space, so the row layout
        // does not shift.
        if (mShowDelete) {
            val fabDelete = holder.itemView.findViewById<FloatingActionButton>(R.id.fab_delete)
            fabDelete.visibility = View.VISIBLE
        } else {
            val fabDelete = holder.itemView.findViewById<FloatingActionButton>(R.id.fab_delete)
            fabDelete.visibility = View.INVISIBLE
        }

    }

    fun setOnPhotoItemClickedListener(listener: OnPhotoItemClickedListener) {
        this.mOnPhotoItemClickedListener = listener
    }


    interface OnPhotoItemClickedListener {
        fun onPhotoItemClicked(idx: Int)
    }

    companion object {
        val VIEW_ITEM_TYPE_ITEM = 1
    }

}

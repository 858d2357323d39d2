package com.draletec.totescan

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe handling shared by the lists; subclasses act in onSwiped. Rows are not moved. Section
 * header and loading rows can't be swiped, so onSwiped always gets an item row.
 */
abstract class SwipeToDeleteCallback(val context: Context, directions: Int) :
    ItemTouchHelper.SimpleCallback(0, directions) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val row = viewHolder.itemView
        if (row.findViewById<View>(R.id.textViewSection) != null || row.findViewById<View>(R.id.progress_bar) != null) {
            return 0
        }
        return super.getSwipeDirs(recyclerView, viewHolder)
    }
}

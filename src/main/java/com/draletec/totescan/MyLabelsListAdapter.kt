/*
 * Adapts a fixed list of label items to single-text rows, each showing the item's formatted
 * creation time. Clicks flow from each MyLabelsViewHolder back through the listener set here,
 * which receives the row's index. The listener must be set before the first row is created.
 */
package com.draletec.totescan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MyLabelsListAdapter(recyclerView: RecyclerView, val list: List<MyLabelItem>) : RecyclerView.Adapter<MyLabelsViewHolder>() {
    private val mList: List<MyLabelItem>? = list;
    private var mOnLabelsItemClickedListener: OnLabelsItemClickedListener? = null;

    // Callback for clicks on a label row
    interface OnLabelsItemClickedListener {
        fun onLabelsItemClicked(idx: Int);
    }

    // Setter for listener
    fun setOnLabelsItemClickedListener(clickListener: OnLabelsItemClickedListener) {
        mOnLabelsItemClickedListener = clickListener;
    }


    fun getMyLabelsAdapterList(): List<MyLabelItem> {
        return this.mList!!;
    }

    override fun getItemCount(): Int {
        return mList!!.size;
    }

    override fun getItemViewType(position: Int): Int {
        if (mList != null) {
            val labelItem = mList[position];
        }
        return 0;
    }

    override fun onBindViewHolder(holder: MyLabelsViewHolder, position: Int) {

        val viewType = holder.getItemViewType();
        val labelItem = mList?.get(position);

        // created goes through ToteScanApp.getDateTime and the result becomes the row text; file
        // is not shown.
        val createdText = ToteScanApp.getDateTime(labelItem!!.created);
        val rowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view);
        rowTextView?.text = createdText;

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyLabelsViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_single_item_info_row, parent, false);
        // The !! throws if no listener has been set by the time rows are first built.
        return MyLabelsViewHolder(view, mOnLabelsItemClickedListener!!);
    }
}

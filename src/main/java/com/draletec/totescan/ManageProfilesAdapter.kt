/*
 * Binds a list of profiles to rows, each showing the profile title, and passes row taps to a
 * listener. The list is copied once at construction, so later changes to the passed list do not
 * change the rows; the receiver builds a new adapter instead. The listener has to be set before
 * the first view holder is created.
 */
package com.draletec.totescan

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ManageProfilesAdapter (
    recyclerView: RecyclerView,
    profilesList: List<UserInfoProfile>
) : RecyclerView.Adapter<ManageProfilesCustomViewHolder>() {

    val profilesList: List<UserInfoProfile> = profilesList
    /**
     * Rows and the item count are read from this copy.
     */
    private val mProfilesList: MutableList<UserInfoProfile> = mutableListOf()

    interface OnProfilesItemClickedListener {
        fun onProfilesItemClicked(profObj: UserInfoProfile)
    }
    var mOnProfilesItemClickedListener: OnProfilesItemClickedListener? = null
    fun setOnProfilesItemClickedListener(l: OnProfilesItemClickedListener) {
        mOnProfilesItemClickedListener = l
    }


    override fun getItemCount(): Int {
        return mProfilesList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ManageProfilesCustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_single_item_info_row, parent, false)
        // Throws if setOnProfilesItemClickedListener was not called before view holders are
        // created.
        return ManageProfilesCustomViewHolder(view, mOnProfilesItemClickedListener!!)

    }

    override fun onBindViewHolder(holder: ManageProfilesCustomViewHolder, position: Int) {
        val profObj = mProfilesList[position]
        // The holder keeps the bound profile so a tap can report which one was chosen.
        holder.itemView.findViewById<TextView>(R.id.simple_row_text_view)?.text = profObj.title as String
        holder.profObj = profObj

    }

    init {
        mProfilesList.addAll(profilesList)
    }
}

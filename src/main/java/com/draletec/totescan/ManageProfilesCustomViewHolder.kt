/*
 * Row holder for the profiles list. Tapping the row passes the holder's profObj to the listener it
 * was given, so profObj must be set before any tap.
 */
package com.draletec.totescan

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ManageProfilesCustomViewHolder(itemView: View, cListener: ManageProfilesAdapter.OnProfilesItemClickedListener) : RecyclerView.ViewHolder(itemView) {
    lateinit var profObj: UserInfoProfile;
    private var profilesClickListener: ManageProfilesAdapter.OnProfilesItemClickedListener? = cListener;

    init {
        itemView.setOnClickListener({
            profilesClickListener?.onProfilesItemClicked(profObj);
        });
    }
}

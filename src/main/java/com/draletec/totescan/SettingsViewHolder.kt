/*
 * Wires taps on one settings row to the adapter's listener, which receives the row's
 * adapterPosition. Sign-out rows report only through their buttonSignOut button, while every other
 * row type reports a tap anywhere on the row.
 */
package com.draletec.totescan

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView

class SettingsViewHolder(itemView: View, cListener: SettingsListAdapter.OnSettingsItemClickedListener, viewType: Int) :
    RecyclerView.ViewHolder(itemView) {

    private var settingsClickListener: SettingsListAdapter.OnSettingsItemClickedListener? = null
    private var viewType = 0

    init {
        settingsClickListener = cListener
        if (viewType == SettingsListAdapter.VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT)
        {
            // The sign-out layout must contain buttonSignOut, because the lookup's result is used
            // without a null check.
            val signOutButton = itemView.findViewById<Button>(R.id.buttonSignOut)

            signOutButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    settingsClickListener!!.onSettingsItemClicked(adapterPosition)
                }
            })

        }

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(settingsClickListener != null) {

                    // Skipping sign-out rows here means a tap outside that row's button reports
                    // nothing, so a sign-out fires only from the button.
                    if (viewType != SettingsListAdapter.VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT) {
                        settingsClickListener!!.onSettingsItemClicked(adapterPosition)
                    }
                }
            }
        })

    }


}

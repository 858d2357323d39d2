/*
 * Backs a settings screen list in a RecyclerView. Each SettingsItems entry supplies a type code
 * and a text, and the type picks both the row layout and how the row is filled. getItemViewType
 * hands the item's type to RecyclerView, which passes it to onCreateViewHolder to inflate one of
 * four layouts and build a SettingsViewHolder; onBindViewHolder then reads the holder's type to
 * write text into that layout's views. Clicks travel from the holder to the single listener stored
 * here and report only the row position, so the caller maps position back to an item through
 * settingsList.
 */
package com.draletec.totescan

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.UserModel
import org.jetbrains.anko.backgroundColor

class SettingsListAdapter   (recyclerView: RecyclerView, val list: List<SettingsItems>) :
    RecyclerView.Adapter<SettingsViewHolder>() {

    /**
     * Type codes shared by SettingsItems.type, this adapter and SettingsViewHolder. Each code must
     * be distinct, because RecyclerView reuses a holder only for rows with the same view type.
     */
    companion object {
        val VIEW_ITEM_TYPE_SETTINGS_EMAIL = 1
        val VIEW_ITEM_TYPE_SETTINGS_MY_LABELS = 2
        val VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE = 3
        val VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES = 4
        val VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO = 5
        val VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK = 6
        val VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND = 7
        val VIEW_ITEM_TYPE_SETTINGS_ABOUT = 8
        val VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT = 9
        val VIEW_ITEM_TYPE_SETTINGS_SECTION = 10
        val VIEW_ITEM_TYPE_SETTINGS_INVENTORY = 11
        val VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS = 12
        val VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES = 13
        val VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES = 14
    }

    /**
     * Holds the same list reference passed to the constructor; every reader below unwraps it with
     * !! or a null check.
     */
    private val mList: List<SettingsItems>? = list

    /**
     * One listener shared by all rows. It is handed to each holder when the holder is created, so
     * replacing it later does not reach holders already built.
     */
    private var mOnSettingsItemClickedListener: OnSettingsItemClickedListener? = null

    interface OnSettingsItemClickedListener {
        fun onSettingsItemClicked(idx: Int)
    }

    fun setOnSettingsItemClickedListener(listener: OnSettingsItemClickedListener) {
        mOnSettingsItemClickedListener = listener
    }

    /**
     * Exposes the backing list so the position reported by the click listener can be turned back
     * into its SettingsItems.
     */
    val settingsList: List<SettingsItems>
        get() = mList!!

    override fun getItemCount(): Int {
        return mList!!.size
    }

    /**
     * The item's own type code becomes the RecyclerView view type; for example, an item of type 9
     * later gets the sign-out layout and its button wiring.
     */
    override fun getItemViewType(position: Int): Int {
        val items = if (mList != null) mList[position] else null
        return items!!.type
    }


    /**
     * Maps view type to layout: codes 1 and 3 use the key/value row, 9 uses the sign-out row, and
     * 10 and any unlisted code use the section row. Every other listed code uses the single-text
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val settingsItemView: View
        if (viewType == VIEW_ITEM_TYPE_SETTINGS_EMAIL) {
            settingsItemView = inflater.inflate(R.layout.row_settings_key_value, parent, false)
            val rowLayout = settingsItemView.findViewById<ConstraintLayout>(R.id.settingsItemRowContainer)
            // Only the email row clears its container background; the current-profile row uses the
            // same layout but keeps the layout's own background.
            rowLayout.setBackgroundColor(Color.TRANSPARENT)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_SECTION) {
            settingsItemView = inflater.inflate(R.layout.table_section_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_MY_LABELS) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE) {
            settingsItemView = inflater.inflate(R.layout.row_settings_key_value, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_ABOUT) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if(viewType == VIEW_ITEM_TYPE_SETTINGS_SIGN_OUT) {
            settingsItemView = inflater.inflate(R.layout.settings_sign_out_row, parent, false)
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_INVENTORY) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES) {
            settingsItemView = inflater.inflate(R.layout.simple_single_item_info_row, parent, false)
        } else {
            settingsItemView = inflater.inflate(R.layout.table_section_row, parent, false)
        }
        // The !! means setOnSettingsItemClickedListener must run before the list is shown;
        // otherwise creating the first holder throws a NullPointerException.
        return SettingsViewHolder(settingsItemView, mOnSettingsItemClickedListener!!, viewType)
    }

    /**
     * Fills the row by holder.itemViewType rather than re-reading the item, so the views looked up
     * always match the layout inflated for that holder.
     */
    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        val viewType = holder.itemViewType
        val items = if (mList != null) mList[position] else null

        if (viewType == VIEW_ITEM_TYPE_SETTINGS_SECTION) {
            // Section headers get a fixed light grey background (#DDDDDD) on the header text view
            // itself, and the item's text as the header.
            holder.itemView?.findViewById<TextView>(R.id.textViewSection)?.backgroundColor = Color.parseColor("#DDDDDD")

            holder.itemView?.findViewById<TextView>(R.id.textViewSection)?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_EMAIL) {
            // Key/value rows take the label from the item and the value from UserModel.
            val textKey = holder.itemView?.findViewById<TextView>(R.id.textViewKeySettings)
            textKey?.text = items?.text

            val textValue = holder.itemView?.findViewById<TextView>(R.id.textViewValueSettings)
            // The value is read from UserModel at bind time, so it shows whatever email is stored
            // when the row is bound or rebound.
            textValue?.text = UserModel.getUserEmail()
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_CURR_PROFILE) {
            val textKey = holder.itemView?.findViewById<TextView>(R.id.textViewKeySettings)
            textKey?.text = items?.text

            val textValue = holder.itemView?.findViewById<TextView>(R.id.textViewValueSettings)
            // Same pattern as the email row, but with the stored profile name as the value.
            textValue?.text = UserModel.getUserProfName()
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_MY_LABELS) {
            // The single-text row types all bind alike: the item's text goes into
            // simple_row_text_view.
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_TELL_FRIEND) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_MANAGE_PROFILES) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_ACCOUNT_LINKING_INFO) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_ACCOUNT_LINKING_LINK_UNLINK) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        }  else if (viewType == VIEW_ITEM_TYPE_SETTINGS_INVENTORY) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        }  else if (viewType == VIEW_ITEM_TYPE_SETTINGS_ABOUT) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_MANAGE_LOCATIONS) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_SEND_TOTES) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else if (viewType == VIEW_ITEM_TYPE_SETTINGS_RECEIVE_TOTES) {
            val simpleRowTextView = holder.itemView?.findViewById<TextView>(R.id.simple_row_text_view)
            simpleRowTextView?.text = items?.text
        } else {
            // Reached by sign-out rows and by unlisted codes. The ?. calls leave the row unchanged
            // when its layout has no textViewSection. Unlisted codes, which were given the section
            // layout, show an empty header.
            holder.itemView?.findViewById<TextView>(R.id.textViewSection)?.text = ""
        }

    }



}

/*
 * Close listener returning false, so SearchView keeps its default close handling.
 */
package com.draletec.totescan

internal object SearchCloseListener : android.widget.SearchView.OnCloseListener {
    override fun onClose(): Boolean = false
}

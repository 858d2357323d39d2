/*
 * Click listener whose onClick ignores every click and does nothing.
 */
package com.draletec.totescan

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) = Unit
}

// Stand-in for the part of Anko (org.jetbrains.anko, not served by any registry here) that the app calls:
// the View.backgroundColor extension property.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

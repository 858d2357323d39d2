package com.draletec.totescan

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view laid over the scanner's preview; the vision processors receive it with each result.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)

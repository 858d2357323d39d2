// Stand-in for ChocoBar (com.pd.chocobar, not served by any registry here): a coloured message bar over the
// activity. A material Snackbar does the work; green, orange and red give the bar that background.
package com.pd.chocobar

import android.app.Activity
import android.graphics.Color
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar

class ChocoBar private constructor() {
    private var activity: Activity? = null
    private var text: String = ""
    private var duration: Int = Snackbar.LENGTH_SHORT

    fun setActivity(activity: Activity): ChocoBar { this.activity = activity; return this }
    fun setText(text: String): ChocoBar { this.text = text; return this }
    fun setDuration(duration: Int): ChocoBar { this.duration = duration; return this }

    fun green(): Snackbar = build("#2E7D32")
    fun orange(): Snackbar = build("#EF6C00")
    fun red(): Snackbar = build("#C62828")

    private fun build(color: String): Snackbar {
        val bar = Snackbar.make(activity!!.findViewById(android.R.id.content), text, duration)
        bar.view.setBackgroundColor(Color.parseColor(color))
        bar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).setTextColor(Color.WHITE)
        return bar
    }

    companion object {
        const val LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE

        fun builder(): ChocoBar = ChocoBar()
    }
}

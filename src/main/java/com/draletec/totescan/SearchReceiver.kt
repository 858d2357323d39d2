/*
 * Receives the broadcast that ends a tote search and routes it to the activity's UI. The progress
 * spinner is hidden first, then the string extras isSuccess and ret decide what is shown.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.pd.chocobar.ChocoBar

class SearchReceiver(val activity: ToteInfoActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val spinner = activity.findViewById<ProgressBar>(R.id.progressBarToteInfo)
        spinner.visibility = View.INVISIBLE;
        // Boolean.valueOf on a string is true only for "true" in any case, so a missing extra
        // reads as false.
        val isSuccess : Boolean = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
        val ret = intent.getStringExtra("ret")
        // ret must hold an integer string, because Integer.parseInt throws NumberFormatException
        // on anything else, including a missing extra.
        val retInt = Integer.parseInt(ret)
        // On success, ret -1 shows the no-results message and ret 1 shows the results; other
        // values change nothing beyond hiding the spinner.
        if(isSuccess) {
            // do something with the results of the pulled down tote results
            if(retInt == -1) {
                activity.runOnUiThread(SearchNoResultsTask(this))
            } else if(retInt == 1){
                activity.runOnUiThread(SearchResultsTask(this, context))
            }

        } else {
            // Among failures, only code -300 gets a message, with the same text as an empty
            // success.
            if (retInt == -300) {
                ChocoBar.builder().setActivity(activity).setText("No results found for your search")
                    .setDuration(0).orange().show()
            }
        }
    }
}

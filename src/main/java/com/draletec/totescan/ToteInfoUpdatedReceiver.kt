package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// broadcast receiver to handle tote updated messages and refresh ui
class ToteInfoUpdatedReceiver(activity: ToteInfoActivity) : BroadcastReceiver() {

    val activity = activity

    /**
     * Only "isSuccess" decides which task runs. It must be "true" (any case); a missing or other
     * value is treated as a failed clear.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val isSuccess : Boolean = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
        val ret : Boolean = java.lang.Boolean.valueOf(intent.getStringExtra("ret")) //re-using this for boolean result
         if(isSuccess) {
            // run on UI thread
             this.activity.runOnUiThread(ToteClearedTask(this))
         }
        else {
            this.activity.runOnUiThread(ToteClearFailedTask(this))
        }
    }
}

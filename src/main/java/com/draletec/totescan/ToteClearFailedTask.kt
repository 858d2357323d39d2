/*
 * Runs on the UI thread after a failed tote clear and tells the user, through an orange ChocoBar
 * with duration 0, to try again.
 */
package com.draletec.totescan

import com.pd.chocobar.ChocoBar

class ToteClearFailedTask(receiver: ToteInfoUpdatedReceiver) : Runnable {
        private val receiver = receiver
        override fun run() {
            ChocoBar.builder().setActivity(receiver.activity)
                .setText("We were unable to clear the tote, please try again")
                .setDuration(0)
                .orange()
                .show()
        }
    }

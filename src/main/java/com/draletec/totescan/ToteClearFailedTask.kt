package com.draletec.totescan

import com.pd.chocobar.ChocoBar

/**
 * Runs for any isSuccess value other than "true", including a missing extra.
 */
class ToteClearFailedTask(outer: ToteInfoUpdatedReceiver) : Runnable {
        private val outer = outer
        override fun run() {
            ChocoBar.builder().setActivity(outer.activity)
                .setText("We were unable to clear the tote, please try again")
                .setDuration(0)
                .orange()
                .show()
        }
    }

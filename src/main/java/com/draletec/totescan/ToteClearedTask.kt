/*
 * Runs on the UI thread after a tote clear succeeds. A green ChocoBar confirms it, then
 * ToteItemsModel.refreshInfo is called so the shown contents follow.
 */
package com.draletec.totescan

import com.draletec.totescan.Model.ToteItemsModel
import com.pd.chocobar.ChocoBar

class ToteClearedTask(receiver: ToteInfoUpdatedReceiver) : Runnable {
    private val receiver = receiver
    override fun run() {
        ChocoBar.builder().setActivity(receiver.activity)
            .setText("Tote was cleared of contents successfully")
            .setDuration(0)
            .green()
            .show()
        ToteItemsModel.refreshInfo()
    }
}

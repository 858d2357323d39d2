/*
 * Applies the result of a tote items fetch, delivered as a broadcast, to the ToteInfoActivity
 * given to the constructor. It always hides progressBarToteInfo, then stops if the activity is in
 * search mode; otherwise it hides the second progress bar, shows the ad image and reads the string
 * extras isSuccess, ret and fromNext. On success, ret -1 runs ToteItemsLoadedTask, ret 1 runs
 * ToteItemsScrollTask and then creates or refreshes the list adapter, and ret -301 shows a toast
 * and closes the activity; any other result changes nothing more.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Interface.ILoadMore
import com.draletec.totescan.Model.ToteItemsModel

class ToteItemsInfoReceiver : BroadcastReceiver {
    val activity: ToteInfoActivity
    constructor(activity: ToteInfoActivity) : super() {
        this.activity = activity;
    }

    override fun onReceive(context: Context, intent: Intent) {

        activity!!.findViewById<ProgressBar>(R.id.progressBarToteInfo)!!.visibility = ProgressBar.INVISIBLE;

        if(activity!!.mInSearchMode){
            //Results are ignored while in search mode
            return;
        }

        activity!!.findViewById<ProgressBar>(R.id.progressToteInfo)?.visibility = ProgressBar.INVISIBLE;

        // Boolean.valueOf gives true only for "true" in any letter case, and a missing extra gives
        // false.
        val isSuccess =
                java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
        // A missing or non-numeric ret extra makes parseInt throw NumberFormatException.
        val ret = java.lang.Integer.parseInt(intent.getStringExtra("ret"))
        val fromNext = java.lang.Boolean.valueOf(intent.getStringExtra("fromNext"))

        activity!!.findViewById<ImageView>(R.id.adImageView)!!.visibility = View.VISIBLE

        if (isSuccess) {

            if (ret == -1) {

                activity!!.toteInfo = ToteItemsModel.toteInfo

                activity!!.runOnUiThread(ToteItemsLoadedTask(this));

            } else if (ret == 1) {

                activity!!.toteInfo = ToteItemsModel.toteInfo

                activity!!.runOnUiThread(ToteItemsScrollTask(this, fromNext))

                activity!!.runOnUiThread(Runnable {
                    // The first page creates the adapter over ToteItemsModel.toteItemsList and
                    // registers activity.myself for paging. Later pages copy the model list into
                    // the existing adapter, and notifyDataSetChanged is needed because updateList
                    // does not notify.
                    if (activity!!.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)!!.adapter == null) {
                        activity!!.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)!!.adapter = ToteInfoAdapter(
                                activity!!.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)!!,
                                ToteItemsModel.toteItemsList
                        )
                        (activity!!.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)!!.adapter as ToteInfoAdapter).setLoadMore(activity!!.myself)
                    }
                    else {
                        (activity!!.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)!!.adapter as ToteInfoAdapter).updateList(ToteItemsModel.toteItemsList)
                        (activity!!.findViewById<RecyclerView>(R.id.recyclerViewToteInfo)!!.adapter as ToteInfoAdapter).notifyDataSetChanged()
                    }

                    activity!!.uiDataUpdated()
                })

            }
            else if (ret == -301) {

                activity!!.runOnUiThread(Runnable {
                    ToteScanApp.showInfoToast("You do not have permission to view this tote");
                    activity!!.finish();
                })

            }
        }
    }
}

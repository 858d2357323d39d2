/*
 * Handles the broadcast sent after a tote item save, hiding ItemEditAddActivity's progress bar and
 * then closing that activity on every path. The string extras isSuccess and isEdit pick the
 * outcome: an edit returns the rebuilt ToteItem as Gson JSON, an add returns only RESULT_OK, and a
 * failure shows a red ChocoBar and finishes after a delay.
 */
package com.draletec.totescan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar

import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import com.pd.chocobar.ChocoBar

//Receives the result of saving the tote item. On success the edited item (or
//just an OK result for a new item) is handed back to the caller; on failure an
//error is shown and the screen is closed shortly after.
class ItemInfoUpdatedReceiver(private var activity: ItemEditAddActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pb = activity.findViewById<ProgressBar>(R.id.progressBarAddEditItem)
        pb.visibility = View.INVISIBLE
        // valueOf is true only for the text "true" in any case, so a missing isSuccess extra
        // counts as a failed save.
        val isSuccess = java.lang.Boolean.valueOf(intent.getStringExtra("isSuccess"))
        val isUpdate = java.lang.Boolean.valueOf(intent.getStringExtra("isEdit"))
        // The pics extra from the broadcast replaces the item's stored pictures in the edited
        // copy.
        val pics = intent.getStringExtra("pics")
        if (isSuccess) {
            if (isUpdate) {
                activity.runOnUiThread {
                    // Unedited fields come from activity.toteItem; quantity, description and title
                    // are read back from the screen, and a non-empty mAmazonProdURL from a product
                    // lookup replaces the stored produrl.
                    val theToteItem = ToteItem(
                        activity.toteItem.tote_guid,
                        activity.toteItem.search,
                        Integer.parseInt(activity.findViewById<EditText>(R.id.textQuantity).text.toString()),
                        activity.mAmazonProdURL.ifEmpty { activity.toteItem.produrl },
                        activity.toteItem.created,
                        activity.findViewById<EditText>(R.id.editTextDescription).text.toString(),
                        activity.findViewById<EditText>(R.id.textItemTitle).text.toString(),
                        activity.toteItem.uuid,
                        pics,
                        activity.toteItem.rec_id,
                        activity.toteItem.location, activity.toteItem.proftitle
                    )
                    val toteItemJSONString = Gson().toJson(theToteItem)
                    val returnIntent = Intent()
                    returnIntent.putExtra("INTENT_EXTRA_TOTE_ITEM_OBJ", toteItemJSONString)
                    // setResult comes before finish so that the caller receives the JSON under
                    // INTENT_EXTRA_TOTE_ITEM_OBJ.
                    activity.setResult(Activity.RESULT_OK, returnIntent)
                    activity.finish()
                }
            }
            else {
                val returnIntent = Intent()
                activity.setResult(Activity.RESULT_OK, returnIntent)
                activity.finish()
            }
        }
        else {
            activity.runOnUiThread {
                ChocoBar.builder().setActivity(activity)
                    .setText("We were unable to save the information. Please try again")
                    .setDuration(0)
                    .red()
                    .show()
                // Non-daemon timer; after 1500 ms it closes the activity, which leaves the error
                // bar on screen long enough to be seen.
                val timer = Timer("badsave", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        activity.finish()
                        // Its one task has run, so the timer's thread ends.
                        timer.cancel()
                    }
                }, 1500)
            }
        }
    }
}

/*
 * Handles a click on the ad view by offering the contact routes of the first ad result held by the
 * task. Website, call and text entries are each added only when the matching field of res[0] is
 * non-empty. When the website is the only one, it opens at once; otherwise an action sheet lists
 * the entries, and its callback maps the tapped label back to an intent. Every route logs an event
 * tagged adweb, adcall or adtext with the ad's uuid before starting its activity, and res must be
 * non-null with at least one element when a click arrives.
 */
package com.draletec.totescan

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.draletec.totescan.Model.UserModel

internal class AdInfoClickListener(private val task: PullAdInfoResponseTask) : View.OnClickListener {
    override fun onClick(view: View) {
        // The list is created on the first items.value access, so it exists by the time the sheet
        // reads it.
        val items = lazy {ArrayList<String>()}
        if(task.adInfoResult.res!![0].url.length>0){
            items.value.add("View Website")
        }
        if(task.adInfoResult.res!![0].phone.length>0){
            // The formatted number is used only in the label; the intents below use the raw phone
            // and text fields.
            val phone = PhoneNumberUtils.formatNumber(task.adInfoResult.res!![0].phone, "US")
            items.value.add("Call $phone")
        }
        if(task.adInfoResult.res!![0].text.length>0){
            val phone = PhoneNumberUtils.formatNumber(task.adInfoResult.res!![0].text, "US")
            items.value.add("Text $phone")
        }
        // With only a website available, open it directly instead of showing the sheet
        if(task.adInfoResult.res!![0].phone.length==0 && task.adInfoResult.res!![0].text.length==0 && task.adInfoResult.res!![0].url.length>0){
            val url = task.adInfoResult.res!![0].url
            UserModel.logData("adweb",task.adInfoResult.res!![0].uuid)
            task.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }else {
            // This branch is also reached when all three fields are empty, which shows a sheet
            // with no entries; the sheet is built on the context of the adView layout.
            ActionSheet(task.activity.findViewById<ConstraintLayout>(R.id.adView).context, items.value)
                .setTitle("Choose Action")
                .setCancelTitle("Cancel")
                .setColorTitleCancel(Color.parseColor("#FF0000"))
                .setColorTitle(Color.parseColor("#000000"))
                .setColorData(Color.parseColor("#000000"))
                .create(object : ActionSheetCallBack {
                    override fun data(data: String, position: Int) {
                        val choice = data
                        // Labels are matched by case-insensitive substring in the order website,
                        // call, text, so each of the three built labels reaches exactly one
                        // branch.
                        if(choice.contains(other = "website",ignoreCase = true)){
                            val url = task.adInfoResult.res!![0].url
                            UserModel.logData("adweb",task.adInfoResult.res!![0].uuid)
                            task.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }else if(choice.contains(other = "call",ignoreCase = true)){
                            // ACTION_DIAL with a tel URI opens the dialer with the number filled
                            // in, without placing the call.
                            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",task.adInfoResult.res!![0].phone, null))
                            UserModel.logData("adcall",task.adInfoResult.res!![0].uuid)
                            task.activity.startActivity(intent)
                        }else if(choice.contains(other = "text",ignoreCase = true)) {
                            val smsIntent = Intent(Intent.ACTION_SENDTO)
                            // ACTION_SENDTO with an smsto URI targets messaging apps for the
                            // number in the text field.
                            smsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            smsIntent.data = Uri.parse("smsto:"+task.adInfoResult.res!![0].text)
                            UserModel.logData("adtext",task.adInfoResult.res!![0].uuid)
                            task.activity.startActivity(smsIntent)

                        }
                    }

                })
        }
    }
}

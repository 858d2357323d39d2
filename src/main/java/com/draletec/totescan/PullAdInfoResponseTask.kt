/*
 * Runs on the UI thread with a successful ad result and picks the banner image from the first
 * result entry. It loads that image into the activity's ad image view through the app's cached
 * Picasso instance. The ad container becomes visible only after Picasso reports success, and is
 * set to GONE on error. The click listener is attached to the image whatever happens with the
 * load.
 */
package com.draletec.totescan

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import org.json.JSONArray
import org.json.JSONObject

class PullAdInfoResponseTask(callback: PullAdInfoCallback, adInfoResult: AdInfoResult) : Runnable {
    private val callback = callback
    val adInfoResult = adInfoResult
    val activity: ToteInfoActivity get() = callback.activity

    override fun run() {
        // images is a JSON array string inside the first res entry, and its objects carry img and
        // size fields.
        val imageJSON = adInfoResult?.res!![0].images
        val jsonArray = JSONArray(imageJSON)
        val jsonLength: Int = jsonArray.length()
        var newImageLink = ""
        for (i in 0 until jsonLength) {
            val obj: JSONObject = jsonArray.getJSONObject(i)
            if (obj != null) {
                val imageUrl = obj.getString("img")
                // When several entries are 320x50, the last one wins; for example, sizes 320x50,
                // 300x250 and 320x50 keep the third url.
                if(obj.getString("size")  == "320x50")
                    newImageLink = imageUrl
            }
        }
        // With no 320x50 image there is nothing to load, and the ad stays hidden.
        val picasso = ToteScanApp.picassoWithCache?.takeIf { newImageLink.isNotEmpty() }
        picasso?.let { it.load(newImageLink)?.into(this.callback.activity.findViewById<ImageView>(R.id.adImageView),
            object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    var adView = callback.activity.findViewById<ConstraintLayout>(R.id.adView)
                    adView.visibility = View.VISIBLE
                }

                override fun onError(e: Exception) {
                    var adView = callback.activity.findViewById<ConstraintLayout>(R.id.adView)
                    adView.visibility = View.GONE
                }
            }
        ) }
        // The listener receives this task, so it can reach both adInfoResult and the activity.
        this.callback.activity.findViewById<ImageView>(R.id.adImageView).setOnClickListener(AdInfoClickListener(this))
    }
}

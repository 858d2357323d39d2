/*
 * Handles the OkHttp reply to a product lookup started from ItemEditAddActivity. The body is read
 * once as a string and parsed twice with Moshi: first as TSResult to check ret, then, when ret is
 * 1, as ProductInfoResult, whose title, url and downloaded picture fill the activity's mAmazon
 * fields. OkHttp runs these callbacks off the main thread, so view changes and showPreFilledData
 * calls are posted with runOnUiThread. Only ret 1 ends in showPreFilledData(true, false); every
 * other outcome ends in showPreFilledData(false, false).
 */
package com.draletec.totescan

import android.view.View
import android.widget.ProgressBar

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PullProductInfoCallback(private var activity: ItemEditAddActivity) :
    Callback {
    /**
     * Called for network failures that bring no HTTP reply; the mAmazon fields keep their previous
     * values.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            ToteScanApp.showInfoToast("There was an error in processing your request. Please try again.")
            activity.showPreFilledData(false, false)
        }
    }
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so the string is kept and reused for both Moshi
        // parses.
        val resBody = response.body!!.string()
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val resultAdapter =
            moshi.adapter(TSResult::class.java)
        // This first parse only reads ret. A null result, or a reply that is not the expected JSON,
        // falls to the generic error branch.
        val result = try { resultAdapter.fromJson(resBody) } catch (e: Exception) { null }
        // This is posted before the branches below, so the bar is hidden on every onResponse path.
        activity.runOnUiThread {
            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBarAddEditItem)
            progressBar.visibility = View.INVISIBLE
        }
        if (result != null) {
            if (result.ret == 1) {
                //success
                val productInfoMoshi =
                    Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                val productInfoAdapter =
                    productInfoMoshi.adapter(ProductInfoResult::class.java)
                // The same body is parsed again, this time for title, url and pic.
                val productInfo = productInfoAdapter.fromJson(resBody)
                activity.mAmazonTitle = productInfo?.title.toString()
                activity.mAmazonProdURL = productInfo?.url.toString()
                //the product image is only added while the photo list has room for it
                var hasMaxImages = false
                if (activity.findViewById<RecyclerView>(R.id.itemEditAddPhotosRecyclerView).adapter != null) {
                    val photosAdapter =
                        activity.findViewById<RecyclerView>(R.id.itemEditAddPhotosRecyclerView).adapter as ItemDetailPhotosAdapter
                    // The product image is skipped once the list holds MAX_PHOTOS or more pictures.
                    // If no adapter is set yet, it is always added.
                    if (photosAdapter.picsItemsList.size >= ItemEditAddActivity.MAX_PHOTOS) {
                        hasMaxImages = true
                    }
                }
                if (!hasMaxImages) {
                    // The image download runs here on the callback thread, not the UI thread, and
                    // its result is also added to mAddImages.
                    activity.mAmazonImgUrl =
                        activity.downloadPictureToFile(productInfo?.pic.toString())
                    activity.mAddImages.add(activity.mAmazonImgUrl)
                }
                activity.runOnUiThread {
                    activity.showPreFilledData(true, false)
                }
            }
            else if (result.ret == -1) {
                activity.mAmazonImgUrl = ""
                activity.mAmazonProdURL = ""
                activity.mAmazonTitle = ""
                    activity.runOnUiThread {
                        activity.showPreFilledData(false, false)
                    }
                }
                else {
                    activity.mAmazonImgUrl = ""
                    activity.mAmazonProdURL = ""
                    activity.mAmazonTitle = ""
                    activity.runOnUiThread {
                        ToteScanApp.showInfoToast("There was an error in processing your request. Please try again.")
                        activity.showPreFilledData(false, false)
                    }
                }
            }
            else {
                activity.mAmazonImgUrl = ""
                activity.mAmazonProdURL = ""
                activity.mAmazonTitle = ""
                activity.runOnUiThread {
                    ToteScanApp.showInfoToast("There was an error in processing your request. Please try again.")
                    activity.showPreFilledData(false, false)
                }
            }
    }
}

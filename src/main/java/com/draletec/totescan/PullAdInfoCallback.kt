/*
 * Handles the OkHttp reply to an ad info request. Moshi, with Kotlin reflection, parses the body
 * into an AdInfoResult. Only a result whose ret is 1 is posted to the activity's UI thread as a
 * PullAdInfoResponseTask. OkHttp runs these callbacks off the main thread, so all view work goes
 * through runOnUiThread.
 */
package com.draletec.totescan

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PullAdInfoCallback(val activity: ToteInfoActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // On a network failure, the only step is posting NoOpRunnable to the UI thread.
        activity.runOnUiThread(NoOpRunnable)
    }

    override fun onResponse(call: Call, response: Response) {
            val respString : String? = response.body?.string()
            val moshi: Moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            val jsonAdapter: JsonAdapter<AdInfoResult> = moshi.adapter(AdInfoResult::class.java)
            val adInfoResult : AdInfoResult? = jsonAdapter.fromJson(respString!!)
            // A null parse or any ret other than 1 posts nothing, so the ad view is never touched.
            if(adInfoResult != null && adInfoResult.ret == 1) {
                activity.runOnUiThread(PullAdInfoResponseTask(this, adInfoResult))

        }
        else
        {
            val errRetValue: Int = adInfoResult?.ret ?: -2
        }
    }
}

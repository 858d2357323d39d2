/*
 * Sends form POSTs to one backend URL, each marked by an "rt" field, to transfer, search, clear,
 * edit and page through totes. It keeps the loaded tote list, search results and load flags as
 * shared state in one singleton. Every request is queued on OkHttp, and its callback parses the
 * JSON reply with Moshi. The outcome goes out through NotificationCenter as a string map with
 * "isSuccess" and, in most cases, "ret". next and refreshInfo refuse to start while isRefreshing
 * is set, and searchFor likewise checks isSearching. getTotes rebuilds totesList on the main
 * thread as location headers, tote rows and an optional trailing placeholder that marks a further
 * page.
 */
package com.draletec.totescan.Model

import com.draletec.totescan.BACKEND_URL
import com.draletec.totescan.NotificationCenter
import com.draletec.totescan.NotificationType
import com.draletec.totescan.ProfileTitleUUID
import com.draletec.totescan.Results
import com.draletec.totescan.SectionHeader
import com.draletec.totescan.TSResult
import com.draletec.totescan.TSResultSearch
import com.draletec.totescan.TSSearchResulItem
import com.draletec.totescan.ToteInfo
import com.draletec.totescan.ToteScanApp
import com.draletec.totescan.TotesAndSections
import com.draletec.totescan.TotesResult
import android.os.Handler
import android.os.Looper
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object TotesModel {
    /**
     * Set to true by every getTotes callback, success or failure, so it separates a load that has
     * not answered yet from one that has.
     */
    public var triedLoading: Boolean = false

    /**
     * Set by next and refreshInfo before a load and cleared on every getTotes callback path; while
     * it is true, both of those methods return at once.
     */
    public var isRefreshing: Boolean = false
    /**
     * Within this object it is only written by clear.
     */
    public var isSuspended: Boolean = false
    /**
     * Becomes true after a reply with ret 1 or -1, and false after a network failure, ret -300 or
     * any other reply.
     */
    public var isLoaded: Boolean = false

    /**
     * Holds the last reply's "nt" value; empty means no further page, and getTotes then leaves
     * "nt" out of the request.
     */
    public var nextToken: String = ""

    /**
     * Flat list holding three kinds of entry: header-only entries for a location section,
     * toteInfo-only tote rows, and one entry with both fields null at the end when another page
     * exists.
     */
    public val totesList = mutableListOf<TotesAndSections>()

    public var isSearching = false
    /**
     * Filled only by a successful searchFor reply and emptied at the start of every search
     * callback.
     */
    public val searchList = mutableListOf<TSSearchResulItem>()

    fun initialize() {

    }

    /**
     * Resets everything to the state before the first load; requests already queued are not
     * cancelled, so their callbacks can still change these flags and lists afterwards.
     */
    fun clear() {
        isRefreshing = false
        isSuspended = false
        isLoaded = false
        nextToken = ""
        triedLoading = false
        isSearching = false
        totesList.clear()
        searchList.clear()
    }

    /**
     * Posts rt "tt" with transferID as "ari" and profileID as "dprid", then reports
     * TotesTransferredResponse; it counts as success only when the reply's ret is exactly 1.
     */
    public fun transferTotes(profileID: String, transferID: String) {
        val http = OkHttpClient()
        val uuid = UserModel.getUserUUID()
        val authUuid = UserModel.getUserAuthUUID()
        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "tt")
            .add("uuid", uuid)
            .add("authuuid", authUuid)
            .add("ari", transferID)
            .add("dprid", profileID)
            .build()
        val url = BACKEND_URL
        val request: Request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                var params = HashMap<String, String>()
                params["isSuccess"] = false.toString()
                // "-1" stands for a network failure, as opposed to a ret value sent back by the
                // server.
                params["ret"] = "-1"
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.TotesTransferredResponse, params)
            }

            override fun onResponse(call: Call, response: Response) {
                val rawRet = response.body?.string()!!

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val adapter = moshi.adapter(TSResult::class.java)
                var params = HashMap<String, String>()
                val t = adapter.fromJson(rawRet)
                if ( t != null && t.ret == 1) {
                    params["isSuccess"] = true.toString()
                    params["ret"] = t.ret.toString()
                }else
                {
                    params["isSuccess"] = false.toString()
                    // If the reply parses to null, t?.ret.toString() yields the string "null", so
                    // listeners can see "null" here as well as numeric codes.
                    params["ret"] = t?.ret.toString()
                }
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.TotesTransferredResponse, params)
            }
        })
    }

    /**
     * Runs one search at a time; a call made while another search is in flight is dropped, not
     * queued.
     */
    fun searchFor(searchStr: String) {
        if ( isSearching ) {
            return
        }

        isSearching = true

        val http = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("rt", "ts")
            .add("uuid", UserModel.getUserUUID())
            .add("authuuid", UserModel.getUserAuthUUID())
            .add("search", searchStr)
            .build()
        val url = BACKEND_URL
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                var params = HashMap<String, String>()
                params["isSuccess"] = false.toString()
                params["ret"] = "-1"
                // Emptied on failure too, so a failed search never leaves the previous results on
                // show.
                searchList.clear()
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.SearchResponse, params)
                // Reset on both callback paths; if it were not, every later searchFor would return
                // at once.
                isSearching = false
            }

            override fun onResponse(call: Call, response: Response) {
                val rawRet = response.body?.string()!!
                // Cleared before parsing, so an unparsable or non-1 reply leaves an empty result
                // list.
                searchList.clear()
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val adapter = moshi.adapter(TSResultSearch::class.java)
                val params = HashMap<String, String>()
                // A reply that is not the expected JSON parses to null, so isSearching is reset.
                val t = try { adapter.fromJson(rawRet) } catch (e: Exception) { null }
                if ( t != null && t.ret == 1 ) {
                    params["isSuccess"] = true.toString()
                    params["ret"] = t.ret.toString()
                    // Results are appended only when ret is 1.
                    searchList.addAll(t.res)
                }else
                {
                    params["isSuccess"] = false.toString()
                    params["ret"] = t?.ret.toString()
                }
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.SearchResponse, params)
                isSearching = false
            }
        })
    }

    /**
     * Posts rt "ct" with the tote's guidcode as "tid" and reports ToteClearResponse with the same
     * success rule as the other calls (ret must be 1).
     */
    fun clearTote(toteInfo: ToteInfo) {
        val http = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("rt", "ct")
            .add("uuid", UserModel.getUserUUID())
            .add("authuuid", UserModel.getUserAuthUUID())
            .add("tid", toteInfo.guidcode)
            .build()
        val url = BACKEND_URL
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        http.newCall(request).enqueue(object : Callback {
            // A network failure is reported, and no refresh is requested.
            override fun onFailure(call: Call, e: IOException) {
                val params = HashMap<String, String>()
                params["isSuccess"] = false.toString()
                params["ret"] = "-1"
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ToteClearResponse, params)
            }

            override fun onResponse(call: Call, response: Response) {
                val rawRet = response.body?.string()!!
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val adapter = moshi.adapter(TSResult::class.java)
                val params = HashMap<String, String>()
                val t = adapter.fromJson(rawRet)
                if ( t != null && t.ret == 1 ) {
                    params["isSuccess"] = true.toString()
                    params["ret"] = t.ret.toString()
                }else
                {
                    params["isSuccess"] = false.toString()
                    params["ret"] = t?.ret.toString()
                }
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ToteClearResponse, params)
                // Requested after any HTTP reply, whether it was a success or not.
                ToteScanApp.sendToteNeedsRefresher()
            }
        })
    }

    /**
     * Posts rt "et" with the edited title, location, private flag (sent via toString()) and
     * profile_uuid for the tote's guidcode.
     */
    fun updateToteInfo(toteInfo: Results) {
        val http = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("rt", "et")
            .add("uuid", UserModel.getUserUUID())
            .add("authuuid", UserModel.getUserAuthUUID())
            .add("tid", toteInfo.guidcode)
            .add("title", toteInfo.title)
            .add("loc", toteInfo.location)
            .add("priv", toteInfo.private.toString())
            .add("prid", toteInfo.profile_uuid)
            .build()
        val url = BACKEND_URL
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                var params = HashMap<String, String>()
                params["isSuccess"] = false.toString()
                // Unlike the other calls, this notification carries only "isSuccess", with no
                // "ret" key.
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ToteInfoUpdated, params)
            }

            override fun onResponse(call: Call, response: Response) {
                val rawRet = response.body?.string()!!
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val adapter = moshi.adapter(TSResult::class.java)
                var params = HashMap<String, String>()
                val t = adapter.fromJson(rawRet)
                params["isSuccess"] = (t != null && t.ret == 1).toString()
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ToteInfoUpdated, params)
                // As in clearTote, a refresh is requested after every reply, while a network
                // failure triggers none.
                ToteScanApp.sendToteNeedsRefresher()
            }
        })
    }

    /**
     * Loads the next page and merges it into totesList by calling getTotes with fromPaging true.
     */
    fun next() {
        if ( isRefreshing ) {
            return
        }
        isRefreshing = true

        // Without a user UUID no request is sent, and isRefreshing, which was set just above, is
        // not cleared here.
        if ( UserModel.getUserUUID().isNotEmpty() ) {
            getTotes(true)
        }
    }

    /**
     * Reloads the first page; getTotes with fromPaging false replaces totesList instead of
     * appending to it.
     */
    fun refreshInfo() {
        if ( isRefreshing ) {
            return
        }
        isRefreshing = true

        if ( UserModel.getUserUUID().isNotEmpty() ) {
            getTotes(false)
        }
    }

    /**
     * Reads the credentials and active profile from Prefs instead of UserModel, so it sends
     * whatever values were last stored under those keys.
     */
    private fun getTotes(fromPaging: Boolean) {
        val okHttpClient = OkHttpClient()
        val uuid = Prefs.getString("APP_SETTINGS_UUID6", null)
        val authUuid = Prefs.getString("APP_SETTINGS_AUTH_UUID6", null)
        val profUuid = Prefs.getString("APP_SETTINGS_PROFILE_GUID", null)
        val formBody: RequestBody
        // "nt" is sent only when paging with a stored token; if next runs with an empty token, the
        // first page is requested but the reply is still merged as a page.
        formBody = if (fromPaging && nextToken.isNotEmpty()) {
            FormBody.Builder()
                .add("rt", "gt")
                .add("uuid", uuid)
                .add("authuuid", authUuid)
                .add("prid", profUuid)
                .add("nt", nextToken)
                .build()
        } else {
            FormBody.Builder()
                .add("rt", "gt")
                .add("uuid", uuid)
                .add("authuuid", authUuid)
                .add("prid", profUuid)
                .build()
        }
        val url = BACKEND_URL
        val request: Request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            // Listeners are told the load failed, and triedLoading is true with isLoaded false.
            override fun onFailure(call: Call, e: IOException) {
                isRefreshing = false
                triedLoading = true
                isLoaded = false

                var params = HashMap<String, String>()
                params["isSuccess"] = false.toString()
                params["ret"] = "-1"
                NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.GetTotesResponse, params)
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is kept nullable here; the rawRet!! inside the try below turns a
                // missing body into a null totesResult through the catch.
                val rawRet = response.body?.string()
                triedLoading = true

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val adapter = moshi.adapter(TotesResult::class.java)
                val totesResult = try {
                    adapter.fromJson(rawRet!!)
                } catch (e: Exception) {
                    null
                }
                // The list and flags are changed on the main thread, where the screens read them.
                Handler(Looper.getMainLooper()).post {
                    // Cleared before reading the reply, so any reply without a non-blank "nt" ends
                    // paging.
                    nextToken = ""

                    if (!totesResult?.nt.isNullOrBlank()) {
                        nextToken = totesResult!!.nt
                    }
                    // When paging, the last entry is dropped, and this is normally the empty
                    // placeholder the previous page appended; this and the clear below run before
                    // ret is checked, so a failed reply still changes the list.
                    if (fromPaging) {
                        if (totesList.isNotEmpty()) {
                            totesList.removeAt(totesList.lastIndex)
                        }
                    }
                    else
                    {
                        totesList.clear()
                    }
                    // A ret of -1 is reported as a successful load that adds no rows, so the list
                    // stays cleared or trimmed, with isLoaded set to true.
                    if ( totesResult != null && totesResult.ret == -1 ) {
                        if ( totesResult.np.isNotEmpty() ) {
                            // "np" holds a JSON-encoded ProfileTitleUUID; when present, the active
                            // profile is switched and listeners get ForcedProfileChanged before
                            // the list notification.
                            val forcedProfile = moshi.adapter(ProfileTitleUUID::class.java).fromJson(totesResult.np)!!
                            UserModel.setActiveProfile(forcedProfile.profile_uuid, forcedProfile.title)

                            val params = HashMap<String, String>()
                            params["isSuccess"] = true.toString()
                            NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ForcedProfileChanged, params)
                        }


                        var params = HashMap<String, String>()
                        params["isSuccess"] = true.toString()
                        params["ret"] = totesResult.ret.toString()
                        NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.GetTotesResponse, params)

                        isRefreshing = false
                        isLoaded = true
                    }else if ( totesResult != null && totesResult.ret == -300 ) {
                        var params = HashMap<String, String>()
                        params["isSuccess"] = true.toString()
                        params["ret"] = totesResult.ret.toString()
                        NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.GetTotesResponse, params)

                        isRefreshing = false
                        isLoaded = false
                    }else if ( totesResult != null && totesResult.ret == 1 ) {
                        if ( totesResult.np.isNotEmpty() ) {
                            val forcedProfile = moshi.adapter(ProfileTitleUUID::class.java).fromJson(totesResult.np)!!
                            UserModel.setActiveProfile(forcedProfile.profile_uuid, forcedProfile.title)

                            var params = HashMap<String, String>()
                            params["isSuccess"] = true.toString()
                            NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ForcedProfileChanged, params)
                        }

                        var prevLocation = ""

                        // since we are paging, then the last item should not be a header item
                        if ( fromPaging ) {
                            // Taken from the last tote row after the placeholder is removed, so a
                            // page that goes on with the same location adds no duplicate header.
                            // For example, if the last row is at "A" and the new rows are A, A, B,
                            // then only a header for B is inserted.
                            prevLocation = totesList.last().toteInfo!!.location
                        }

                        // insert a section header whenever the location changes
                        for (toteInfo in totesResult.res!!) {
                            if ( toteInfo.location != prevLocation ) {
                                prevLocation = toteInfo.location     // update for next entering
                                totesList.add(TotesAndSections(header=SectionHeader(prevLocation), toteInfo=null))   // signal that this entry is a header of type section
                            }
                            totesList.add(TotesAndSections(header=null, toteInfo=toteInfo))
                        }

                        // if a next token exists, then we will use this to append a blank element to the end of the list which we will
                        // use as our trigger to page
                        if ( nextToken.isNotBlank() ) {
                            totesList.add(TotesAndSections(header=null, toteInfo=null))     // empty placeholder that triggers loading the next page
                        }

                        var params = HashMap<String, String>()
                        params["isSuccess"] = true.toString()
                        params["ret"] = totesResult.ret.toString()
                        // Tells listeners whether rows were appended to the list or whether it was
                        // rebuilt.
                        params["fromNext"] = fromPaging.toString()
                        NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.GetTotesResponse, params)

                        isRefreshing = false
                        isLoaded = true
                    }else {
                        isRefreshing = false
                        isLoaded = false

                        var params = HashMap<String, String>()
                        params["isSuccess"] = true.toString()
                        // ForcedProfileChanged is posted with isSuccess true on this failure path
                        // as well, before the failing list notification.
                        NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.ForcedProfileChanged, params)

                        // The list listeners are told that this load failed.
                        params = HashMap<String, String>()
                        params["isSuccess"] = false.toString()
                        // When the reply could not be parsed, "-1" is sent, the same code used for
                        // a network failure.
                        params["ret"] = (totesResult?.ret ?: -1).toString()
                        NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.GetTotesResponse, params)
                    }
                }
            }
        })
    }
}

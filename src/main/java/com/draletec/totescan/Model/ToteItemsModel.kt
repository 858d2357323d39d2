/*
 * Keeps one tote's item list, the paging token and a set of busy flags in a process-wide
 * singleton, and sends every tote-item request to BACKEND_URL as a POST. Each public request
 * method builds a form or multipart body with the user's uuid and authuuid and enqueues it on
 * OkHttp. Its callback parses the JSON reply with Moshi into a map of strings, at least
 * "isSuccess" and "ret", and posts that map through NotificationCenter under a NotificationType
 * per operation. Listing goes setToteID, then refreshInfo for the first page, then next for each
 * further page. Both listing calls share the isRefreshing flag with getItems, which rebuilds
 * toteItemsList and nextToken.
 */
package com.draletec.totescan.Model

import com.google.gson.Gson
import com.draletec.totescan.BACKEND_URL
import com.draletec.totescan.NotificationCenter
import com.draletec.totescan.NotificationType
import com.draletec.totescan.Results
import com.draletec.totescan.TSResult
import com.draletec.totescan.ToteContentsTop
import com.draletec.totescan.ToteInfo
import com.draletec.totescan.ToteItem
import com.draletec.totescan.ToteItemSearchResults
import com.draletec.totescan.ToteItemUpdateResult
import com.draletec.totescan.ToteScanApp
import com.draletec.totescan.boolean
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Every screen that touches tote items reads and writes this same object, so its lists and flags
 * outlive any one screen until clear() is called.
 */
object ToteItemsModel {

    /**
     * Set from the reply of a successful load, or to an empty ToteInfo by clear(); reading it
     * before either has happened throws UninitializedPropertyAccessException.
     */
    lateinit var toteInfo : ToteInfo
    /**
     * Holds only the last search that returned a positive ret; a search with no hits leaves the
     * previous results in place.
     */
    val searchList = mutableListOf<ToteItem>()
    /**
     * Paging token from the last parsed listing reply; empty means no further page, and getItems
     * then builds no "nt" field.
     */
    var nextToken = ""

    /**
     * Sent as "tid" by getItems, so setToteID must run before refreshInfo or next.
     */
    private var mToteID = ""

    /**
     * Item rows for the current tote, in reply order across pages; while nextToken is non-empty
     * the last element is an empty loading row that getItems itself appended.
     */
    val toteItemsList = mutableListOf<ToteItem>()

    /**
     * These flags are set before a request is enqueued and cleared in its OkHttp callback, which
     * runs on a background thread. isUpdatingItem is shared by updateItemInfo, newToteItem and
     * deleteItem, and only deleteItem returns early when it is already set.
     */
    var isRefreshing = false
    var isLoaded = false
    var isMovingItem = false
    var isSuspended = false
    var triedLoading = false
    var isUpdatingItem = false
    var isSearching = false

    private val MEDIA_TYPE_JPG = "image/jpeg".toMediaType()
    private val MEDIA_TYPE_PNG = "image/png".toMediaType()


    /**
     * Resets the listing state so another tote can be loaded, including mToteID, so setToteID has
     * to be called again afterwards.
     */
    fun clear() {
        isRefreshing = false
        isSuspended = false
        isLoaded = false
        triedLoading = false
        isUpdatingItem = false
        searchList.clear()
        isSearching = false
        nextToken = ""
        toteInfo = ToteInfo("", 0,  "", "", "", "", "", "", "", "")
        toteItemsList.clear()

        mToteID = ""
    }


    /**
     * Only stores the id; nothing is fetched until refreshInfo or next is called.
     */
    fun setToteID(toteID : String) {
        mToteID = toteID
    }


    /**
     * Loads the page after the current one by calling getItems(true), which removes the trailing
     * loading row before appending. The isRefreshing check drops a second call while a load is in
     * flight, for example when a scroll listener fires twice. The flag is cleared again only in
     * getItems' callbacks.
     */
    fun next() {
        if (isRefreshing) {
            return
        }

        isRefreshing = true
        if (UserModel.getUserUUID().isNotEmpty()) {
            getItems(true)
        }
    }

    //Reloads the first set of tote items
    fun refreshInfo() {
        if (isRefreshing) {
            return
        }

        // getItems(false) clears toteItemsList once the reply arrives, so the old rows stay
        // visible until then.
        isRefreshing = true
        if (UserModel.getUserUUID().isNotEmpty()) {
            getItems(false)
        }
    }


    /**
     * Sends the search string for one tote and, when the reply's ret is positive, replaces
     * searchList with the hits. A call made while another search is in flight is dropped. The
     * result is posted as SearchResponse, with ret "-1" on a network failure.
     */
    fun searchFor(searchStr: String, toteGuid : String) {
        if (isSearching) {
            return
        }

        isSearching = true

        val client = OkHttpClient()
        val userUUID = UserModel.getUserUUID()
        val userAuthUUID = UserModel.getUserAuthUUID()

        val formBody = FormBody.Builder()
            .add("rt", "tis")
            .add("uuid", userUUID!!)
            .add("authuuid", userAuthUUID!!)
            .add("tid", toteGuid!!)
            .add("search", searchStr)
            .build()
        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()
        // Both callbacks clear isSearching first, so a new search can start as soon as any reply
        // or failure arrives.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                var results = HashMap<String, String>()
                isSearching = false

                results["isSuccess"] = false.toString()
                results["ret"] = "-1"

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.SearchResponse, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                isSearching = false

                val jsonData = response.body!!.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(ToteItemSearchResults::class.java)
                val results = jsonAdapter.fromJson(jsonData)

                var result = HashMap<String, String>()
                // Unlike the other replies here, success is any ret above zero; for example, ret 3
                // stores the parsed res list and posts ret "3".
                if (results != null && results!!.ret > 0) {
                    //Items returned
                    searchList.clear()
                    searchList.addAll(results!!.res)
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                } else {
                    result["isSuccess"] = false.toString()
                    result["ret"] = results!!.ret.toString()
                }

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.SearchResponse, result)
            }
        })
    }

    /**
     * Uploads an edited item as multipart form data: its text fields, a JSON array of image names
     * to delete and one file part per new image path. The reply is posted as ItemInfoUpdated with
     * "isEdit" set to "true", and the item list is asked to refresh. isUpdatingItem is set here
     * but not checked first.
     */
    fun updateItemInfo(item : ToteItem, delImages : Array<String>, addImages : Array<String>) {
        isUpdatingItem = true

        val client = OkHttpClient()
        val userUUID = UserModel.getUserUUID()
        val userAuthUUID = UserModel.getUserAuthUUID()

        val tote_guid = item.tote_guid
        val title = item.title
        val desc = item.description
        val qty = item.quantity.toString()
        val produrl = item.produrl

        val gson = Gson()
        // Gson turns the arrays into JSON text, for example arrayOf("a.jpg") into ["a.jpg"] and an
        // empty array into [].
        val jsonDelImages = gson.toJson(delImages)
        val jsonAddImages = gson.toJson(addImages)

        val formBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("rt", "uid")
            .addFormDataPart("uuid", userUUID!!)
            .addFormDataPart("authuuid", userAuthUUID!!)
            .addFormDataPart("tid", tote_guid!!)
            .addFormDataPart("title", title)
            .addFormDataPart("desc", item.description)
            .addFormDataPart("iid", item.rec_id)
            .addFormDataPart("quantity", item.quantity.toString())
            .addFormDataPart("produrl", produrl)
            .addFormDataPart("delimages", jsonDelImages)

        // Each path is read from disk when OkHttp writes the body, and each is sent under the same
        // part name with type image/jpeg, whatever the file's real format.
        for (path in addImages) {
            var file = File(path)
            val imageBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            formBodyBuilder.addFormDataPart("upload_file[]", file.name, imageBody)
        }

        val formBody = formBodyBuilder.build()
        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody!!)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isUpdatingItem = false

                var results = HashMap<String, String>()
                results["isSuccess"] = false.toString()
                results["ret"] = "-1"

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemInfoUpdated, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                isUpdatingItem = false

                val jsonData = response.body!!.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                val results = jsonAdapter.fromJson(jsonData)

                var result = HashMap<String, String>()
                // updateItemInfo and newToteItem post the same NotificationType, so this key tells
                // listeners which request answered; the failure map from onFailure carries no
                // "isEdit".
                result["isEdit"] = true.toString()
                if (results != null && results!!.ret == 1) {
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                    // The same JSON text is parsed a second time as ToteItemUpdateResult to take
                    // its pics string, which is passed on unchanged.
                    result["pics"] = moshi.adapter(ToteItemUpdateResult::class.java).fromJson(jsonData)!!.pics
                } else {
                    result["isSuccess"] = false.toString()
                    result["ret"] = results!!.ret.toString()
                }

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemInfoUpdated, result)
                // Called after every parsed reply, successful or not, so listeners reload the list
                // even when the edit was rejected.
                ToteScanApp.sendToteItemNeedsRefresher()
            }
        })
    }

    /**
     * Creates an item with the same multipart layout as updateItemInfo, but without an item id or
     * delete list. The reply is posted as ItemInfoUpdated with "isEdit" set to "false", followed
     * by an item refresh request. Any text field that is null makes the !! throw before the
     * request is built.
     */
    fun newToteItem(item : ToteItem, addImages : Array<String>) {
        isUpdatingItem = true

        val client = OkHttpClient()
        val userUUID = UserModel.getUserUUID()
        val userAuthUUID = UserModel.getUserAuthUUID()

        val tote_guid = item.tote_guid
        val title = item.title
        val desc = item.description
        val qty = item.quantity.toString()
        val produrl = item.produrl

        val gson = Gson()
        val jsonImages = gson.toJson(addImages)

        val formBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("rt", "ni")
            .addFormDataPart("uuid", userUUID!!)
            .addFormDataPart("authuuid", userAuthUUID!!)
            .addFormDataPart("tid", tote_guid!!)
            .addFormDataPart("title", title!!)
            .addFormDataPart("desc", desc!!)
            .addFormDataPart("quantity", qty!!)
            .addFormDataPart("produrl", produrl!!)

        // Each path becomes one "upload_file[]" part typed image/jpeg; an empty array sends the
        // text fields alone.
        for (path in addImages) {
            var file = File(path)

            var imageFile = File(path)
            imageFile.asRequestBody(MEDIA_TYPE_JPG)
            formBodyBuilder.addFormDataPart("upload_file[]", file.name, File(path).asRequestBody(MEDIA_TYPE_JPG))
        }

        val formBody = formBodyBuilder.build()
        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody!!)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isUpdatingItem = false

                var results = HashMap<String, String>()
                results["isSuccess"] = false.toString()
                results["ret"] = "-1"

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemInfoUpdated, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                isUpdatingItem = false

                val jsonData = response.body!!.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                val results = jsonAdapter.fromJson(jsonData)

                var result = HashMap<String, String>()
                result["isEdit"] = false.toString()
                if (results != null && results!!.ret == 1) {
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                } else {
                    result["isSuccess"] = false.toString()
                    result["ret"] = results!!.ret.toString()
                }

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemInfoUpdated, result)
                ToteScanApp.sendToteItemNeedsRefresher()
            }
        })
    }

    /**
     * Moves one item to the tote given by destToteGuid. The source tote is not sent, only the item
     * id. Calls made while a move is running are dropped. The result is posted as
     * ItemMovedResponse and an item refresh is requested.
     */
    fun moveItem(toteItem: ToteItem, destToteGuid : String) {
        if (isMovingItem) {
            return
        }

        isMovingItem = true

        val client = OkHttpClient()
        val userUUID = UserModel.getUserUUID()
        val userAuthUUID = UserModel.getUserAuthUUID()

        // The single id is wrapped in an array so the "iids" field is JSON, for example ["42"].
        val itemIds = arrayOf(toteItem.rec_id)
        val gson = Gson()
        val jsonString = gson.toJson(itemIds)

        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "mi")
            .add("uuid", userUUID!!)
            .add("authuuid", userAuthUUID!!)
            .add("tid", destToteGuid!!)
            .add("iids", jsonString)
            .build()
        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isMovingItem = false

                var results = HashMap<String, String>()
                results["isSuccess"] = false.toString()
                results["ret"] = "-1"

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemMovedResponse, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                isMovingItem = false

                val jsonData = response.body!!.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                val results = jsonAdapter.fromJson(jsonData)

                var result = HashMap<String, String>()
                if (results != null && results!!.ret == 1) {
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                } else {
                    result["isSuccess"] = false.toString()
                    result["ret"] = results!!.ret.toString()
                }

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemMovedResponse, result)
                ToteScanApp.sendToteItemNeedsRefresher()
            }
        })
    }


    /**
     * Deletes one item by its tote guid and rec_id. Because isUpdatingItem is shared, a delete is
     * skipped while an edit or new-item upload is in flight. The result goes out as
     * ItemDeletedResponse, followed by an item refresh request.
     */
    fun deleteItem(toteItem: ToteItem) {
        if (isUpdatingItem) {
            return
        }

        isUpdatingItem = true

        val client = OkHttpClient()
        val userUUID = UserModel.getUserUUID()
        val userAuthUUID = UserModel.getUserAuthUUID()

        val tote_guid = toteItem.tote_guid
        val item_id = toteItem.rec_id

        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "di")
            .add("uuid", userUUID!!)
            .add("authuuid", userAuthUUID!!)
            .add("tid", tote_guid!!)
            .add("iid", item_id!!)
            .build()
        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isUpdatingItem = false

                var results = HashMap<String, String>()
                results["isSuccess"] = false.toString()
                results["ret"] = "-1"
                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemDeletedResponse, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                isUpdatingItem = false

                // A missing body yields a null string here instead of throwing at this line.
                val jsonData = response.body?.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                val results = jsonAdapter.fromJson(jsonData)

                var result = HashMap<String, String>()
                if (results != null && results!!.ret == 1) {
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                } else {
                    result["isSuccess"] = false.toString()
                    result["ret"] = results?.ret.toString()
                }


                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ItemDeletedResponse, result)
                ToteScanApp.sendToteItemNeedsRefresher()
            }
        })
    }

    /**
     * Saves a tote's title, location, privacy flag and profile id from a Results value. It posts
     * ToteInfoUpdated, and after a parsed reply asks for the tote list, not the item list, to
     * refresh. No busy flag guards it, so repeated calls each send a request.
     */
    fun updateToteInfo(toteInfo : Results) {
        val client = OkHttpClient()

        val uuid = UserModel.getUserUUID()
        val authUUID = UserModel.getUserAuthUUID()
        val tote_guid = toteInfo.guidcode
        val title = toteInfo.title
        val loc = toteInfo.location
        val prid = toteInfo.profile_uuid
        val priv = toteInfo.private

        val formBody: RequestBody = FormBody.Builder()
            .add("rt", "et")
            .add("uuid", uuid!!)
            .add("authuuid", authUUID!!)
            .add("tid", tote_guid!!)
            .add("title", title!!)
            .add("loc", loc!!)
            .add("priv", priv.toString())
            .add("prid", prid!!)
            .build()
        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                var results = HashMap<String, String>()
                results["isSuccess"] = false.toString()
                results["ret"] = "-1"

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ToteInfoUpdated, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val jsonData = response.body!!.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(TSResult::class.java)
                val results = jsonAdapter.fromJson(jsonData)

                var result = HashMap<String, String>()
                if (results != null && results!!.ret == 1) {
                    //Tote info updated
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                } else {
                    result["isSuccess"] = false.toString()
                    result["ret"] = results!!.ret.toString()
                }

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.ToteInfoUpdated, result)

                // Runs whatever ret the reply carried, as with the item refresh calls above.
                ToteScanApp.sendToteNeedsRefresher()
            }
        })
    }




    /**
     * Fetches one page of items for mToteID and merges it into toteItemsList: getNext true appends
     * after dropping the trailing row, false replaces the list. Credentials come from Prefs rather
     * than UserModel. Every path through the callbacks clears isRefreshing and posts
     * GetToteResponse, and the success paths also store toteInfo and nextToken for the next call.
     */
    private fun getItems(getNext : Boolean) {
        val client = OkHttpClient()

        // Prefs.getString returns the given default, null, when a key has never been stored.
        val uuid = Prefs.getString("APP_SETTINGS_UUID6", null)
        val authUUID = Prefs.getString("APP_SETTINGS_AUTH_UUID6", null)
        val prid = Prefs.getString("APP_SETTINGS_PROFILE_GUID", null)

        var formBody : RequestBody? = null

        // With getNext true but no token, the body matches a first-page request, while the list
        // handling below still follows getNext.
        if (getNext && nextToken.isNotEmpty()) {
            formBody = FormBody.Builder()
                .add("rt", "gti")
                .add("uuid", uuid!!)
                .add("authuuid", authUUID!!)
                .add("nt", nextToken)
                .add("tid", mToteID!!)
                .add("prid", prid!!)
                .build()
        } else {
            formBody = FormBody.Builder()
                .add("rt", "gti")
                .add("uuid", uuid!!)
                .add("authuuid", authUUID!!)
                .add("prid", prid!!)
                .add("tid", mToteID!!)
                .build()
        }


        val request: Request = Request.Builder()
            .url(BACKEND_URL)
            .post(formBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure keeps the current list and nextToken, and marks that a load
                // was attempted. Its map has ret "-1" like the tote-info-only reply below, but
                // "isSuccess" is "false", so listeners must check both keys.
                triedLoading = true
                isLoaded = false
                isRefreshing = false

                var results = HashMap<String, String>()
                results["isSuccess"] = false.toString()
                results["ret"] = "-1"

                val applicationContext = ToteScanApp.applicationContext()
                NotificationCenter.postNotification(applicationContext, NotificationType.GetToteResponse, results)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val jsonData = response.body?.string()

                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val jsonAdapter = moshi.adapter(ToteContentsTop::class.java)
                // A reply that is not the expected JSON, such as an error page, parses to null.
                val results = try { jsonAdapter.fromJson(jsonData) } catch (e: Exception) { null }

                // The token is reset before the branches, so any reply without "nt", including an
                // unreadable one, ends paging. For example, a page that carries nt "abc" leads to
                // next() sending "abc".
                nextToken = ""
                if (!results?.nt.isNullOrBlank()) {
                    nextToken = results?.nt!!
                }

                // The last element is dropped without checking that it is the loading row. For
                // example, 20 items plus the row make 21; a next page of 20 with no token gives 21
                // - 1 + 20 = 40 and no new row.
                if (getNext) {
                    if (toteItemsList.size > 0) {
                        toteItemsList.removeAt(toteItemsList.lastIndex)
                    }
                } else {
                    toteItemsList.clear()
                }

                // With ret -1 only toteInfo is replaced, and the list stays as cleared or trimmed
                // above. When the tote's new flag reads true, the tote list is also asked to
                // refresh before the notification is posted.
                if (results != null && results!!.ret == -1) {
                    //Tote info only
                    toteInfo = results!!.toteInfo!!

                    var result = HashMap<String, String>()
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()

                    val applicationContext = ToteScanApp.applicationContext()

                    //A new tote asks for the totes to be refreshed
                    if (toteInfo!!.new.boolean) {
                        ToteScanApp.sendToteNeedsRefresher()
                    }

                    NotificationCenter.postNotification(applicationContext, NotificationType.GetToteResponse, result)

                    isRefreshing = false
                    isLoaded = true
                } else if (results != null && results!!.ret == 1) {
                    //Items returned
                    toteInfo = results!!.toteInfo!!
                    // The reply's items are appended after the rows kept from earlier pages; a
                    // null items list throws at the !!.
                    toteItemsList.addAll(results!!.items!!)

                    // The loop covers earlier pages too, so every row ends up with the location of
                    // the tote in this latest reply.
                    for (toteItem in toteItemsList) {
                        if (toteItem != null) {
                            toteItem.location = results!!.toteInfo!!.location
                        }
                    }

                    // The placeholder row is added only while another page exists, which keeps the
                    // rule that the list tail is a loading row exactly when nextToken is
                    // non-empty.
                    if (nextToken.isNotEmpty()) {
                        val loadingRow = ToteItem("", "", -999,  "", "", "", "", "", "", "", "", "")

                        toteItemsList!!.add(loadingRow)
                    }

                    var result = HashMap<String, String>()
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()
                    // Lets listeners tell an appended page from a fresh first page, for example to
                    // keep the scroll position.
                    result["fromNext"] = getNext.toString()

                    val applicationContext = ToteScanApp.applicationContext()
                    NotificationCenter.postNotification(applicationContext, NotificationType.GetToteResponse, result)

                    isRefreshing = false
                    isLoaded = true
                } else if (results != null && results!!.ret == -301) {
                    // For ret -301, success is reported without touching toteInfo. The list keeps
                    // whatever the step above left, which is empty after a refresh.
                    var result = HashMap<String, String>()
                    result["isSuccess"] = true.toString()
                    result["ret"] = results!!.ret.toString()

                    val applicationContext = ToteScanApp.applicationContext()
                    NotificationCenter.postNotification(applicationContext, NotificationType.GetToteResponse, result)

                    isRefreshing = false
                    isLoaded = true
                } else {
                    // Clearing isRefreshing here is what lets refreshInfo or next send a new
                    // request after a rejected or unreadable reply.
                    isRefreshing = false
                    isLoaded = false

                    // Any other code, or an unreadable reply, still ends the load for the screens
                    // that wait for it.
                    var result = HashMap<String, String>()
                    result["isSuccess"] = false.toString()
                    result["ret"] = (results?.ret ?: -1).toString()
                    NotificationCenter.postNotification(ToteScanApp.applicationContext(), NotificationType.GetToteResponse, result)
                }
            }
        })
    }


}

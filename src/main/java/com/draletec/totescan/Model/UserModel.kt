/*
 * Keeps the signed-in user's identifiers in one app-wide singleton and caches the UserInfo that
 * the backend returns. The identifiers are read from Prefs on first access. Each network method
 * builds a form POST to BACKEND_URL with an rt code plus uuid and authuuid, and enqueues it on
 * OkHttp. Its local Callback then reports back through NotificationCenter as a string map, so
 * callers learn results by listening for a NotificationType rather than from a return value. Busy
 * flags stop overlapping profile, location and label requests, and the callbacks clear them.
 * Methods that read getUserInfo need a successful fetchJSON first, and clear resets every field
 * and wipes the preferences.
 */
package com.draletec.totescan.Model

import com.draletec.totescan.BACKEND_URL
import com.draletec.totescan.LinkedDeviceInfo
import com.draletec.totescan.MyLabelsTop
import com.draletec.totescan.NotificationCenter
import com.draletec.totescan.NotificationType
import com.draletec.totescan.TSResult
import com.draletec.totescan.ToteScanApp
import com.draletec.totescan.UserInfo
import com.draletec.totescan.UserInfoTop
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.solovyev.android.checkout.Purchase

object UserModel {
    /**
     * Null until a fetchJSON reply carrying userinfo arrives, and set back to null by clear. A
     * later reply without userinfo leaves the previous value in place.
     */
    private var m_userInfo: UserInfo? = null

    /**
     * Each of these starts as "" and is replaced by getStoredUserInfo in the init block below, so
     * every field holds the stored value or the "" default before any request is built.
     */
    private var m_authUUID: String? = ""
    private var m_uuid: String? = ""
    private var m_email: String? = ""
    private var m_profguid: String? = ""
    private var m_profname: String? = ""
    private var m_firstGUIID: String? = ""

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs before
     * the flags below are assigned. getStoredUserInfo must therefore not depend on them.
     */
    init {
        getStoredUserInfo()
    }

    /**
     * Set by fetchJSON's callbacks on every outcome, so it turns true after the first reply or
     * failure. m_failedLoading tells which of the two it was.
     */
    private var m_triedLoading = false
    private var m_failedLoading = false
    /**
     * These three busy flags are each set before a request is enqueued and cleared in both
     * onFailure and onResponse. While one is set, the matching methods return at once without
     * sending anything.
     */
    private var m_isUpdatingProfiles = false
    private var m_isRequestingLabels = false
    private var m_isUpdatingLocations = false


    /**
     * Lets the UI show progress while a createProfile, updateProfileById or deleteProfileById call
     * is in flight.
     */
    public fun isUpdatingProfiles():Boolean {
        return m_isUpdatingProfiles;
    }
    public fun isUpdatingLocations():Boolean {
        return m_isUpdatingLocations;
    }

    public fun triedLoading():Boolean {
        return m_triedLoading;
    }
    public fun failedLoading():Boolean {
        return m_failedLoading;
    }

    /**
     * Precondition: a fetchJSON reply with userinfo must have arrived first, otherwise the !!
     * throws. getProfileIDByTitle, getAlexaRecId and IsAlexaLinked all go through this.
     */
    public fun getUserInfo(): UserInfo {
        return m_userInfo!!
    }

    /**
     * These getters throw only if the field is null. After getStoredUserInfo or clear they hold a
     * string, possibly "".
     */
    public fun getUserUUID(): String {
        return m_uuid!!
    }

    public fun getUserAuthUUID(): String {
        return m_authUUID!!
    }

    public fun getUserEmail(): String {
        return m_email!!
    }

    public fun getUserProfGUID(): String {
        return m_profguid!!
    }
    public fun getUserProfName(): String {
        return m_profname!!
    }

    public fun getUserFirstGUUID(): String {
        return m_firstGUIID!!
    }

    /**
     * Fire-and-forget event upload: no notification is posted, and a network failure is dropped
     * silently.
     */
    fun logData(eventID: String, eventVal: String) {
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "led")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("evtid", eventID)
            .add("evtd", eventVal)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelLogData : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so the response is closed here to release its
                // connection.
                response.close()
            }
        }

        client.newCall(request).enqueue(UserModelLogData());
    }

    /**
     * Returns false and writes nothing when profGuid is already active, even if profTitle differs.
     * For example, calling it with the current guid and a new title leaves the old name in memory
     * and in Prefs.
     */
    fun setActiveProfile(profGuid: String, profTitle: String): Boolean {
        if (profGuid == m_profguid) {
            return false
        }

        m_profguid = profGuid
        m_profname = profTitle

        // These keys must match the ones getStoredUserInfo reads, so the choice survives a
        // restart.
        Prefs.putString("APP_SETTINGS_PROFILE_GUID", profGuid)
        Prefs.putString("APP_SETTINGS_PROFILE_NAME6", m_profname)
        return true
    }

    /**
     * Copies six preferences into memory. A key that was never written comes back as the ""
     * default.
     */
    public  fun getStoredUserInfo() {
        m_authUUID = Prefs.getString("APP_SETTINGS_AUTH_UUID6", "")
        m_uuid = Prefs.getString("APP_SETTINGS_UUID6", "")
        m_email = Prefs.getString("APP_SETTINGS_EMAIL6", "")
        m_profguid = Prefs.getString("APP_SETTINGS_PROFILE_GUID", "");
        m_profname = Prefs.getString("APP_SETTINGS_PROFILE_NAME6", "");
        m_firstGUIID = Prefs.getString("FIRST_GUUID_PREF_STRING", "")
    }

    /**
     * Resets every in-memory field and busy flag. Prefs.clear then removes all stored preferences,
     * not only the keys this object uses.
     */
    public fun clear() {
        m_authUUID = ""
        m_uuid = ""
        m_email = ""
        m_profguid = ""
        m_profname = ""
        m_firstGUIID = ""
        m_userInfo = null
        m_triedLoading = false
        m_failedLoading = false
        m_isUpdatingProfiles = false
        m_isRequestingLabels = false
        m_isUpdatingLocations = false
        Prefs.clear()
    }

    /**
     * Sends the purchase data and signature together with the currently active profile guid. The
     * listener always receives VerifyPurchaseResponse with the purchase token, so it can tell
     * which purchase the reply belongs to.
     */
    public fun processPurchase(purchase: Purchase) {
        val client = OkHttpClient()
        val profguid = getUserProfGUID()
        val requestBody = FormBody.Builder()
            .add("rt", "cdr")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("rd", purchase.data)
            .add("sig", purchase.signature)
            .add("prid", profguid)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        // Keeps the purchase so its token, data and signature can be put into the maps posted
        // after the request finishes.
        class UserModelProcessPurchase(purchase: Purchase) : Callback {
            var mPurchase:Purchase
            init {
                mPurchase = purchase
            }

            // The failure map carries only isSuccess, ret and token, with no rtType or
            // purchaseData.
            override fun onFailure(call: Call, e: IOException) {
                val map = HashMap<String, String>()
                map["isSuccess"] = false.toString()
                map["ret"] = "-1"
                map["token"] = mPurchase.token
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(),
                    NotificationType.VerifyPurchaseResponse,
                    map
                )
            }
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is kept in ret for parsing.
                val ret = response.body?.string()
                try {
                    val adapter: JsonAdapter<TSResult> =
                        Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                            .adapter(TSResult::class.java)
                    val info = adapter.fromJson(ret!!)
                    // isSuccess is "true" whenever the body parses; the server's verdict is
                    // carried separately in ret as info.ret's string.
                    if (info != null) {
                        var map = HashMap<String, String>()
                        map["isSuccess"] = true.toString()
                        map["rtType"] = "cdr"
                        map["ret"] = info.ret.toString()
                        map["purchaseData"] = mPurchase.data
                        map["purchaseSig"] = mPurchase.signature
                        map["token"] = mPurchase.token
                        NotificationCenter.postNotification(
                            ToteScanApp.applicationContext(),
                            NotificationType.VerifyPurchaseResponse,
                            map
                        )
                    } else {
                        // This map has no purchaseSig, unlike the success map above.
                        var map = HashMap<String, String>()
                        map["isSuccess"] = false.toString()
                        map["rtType"] = "cdr"
                        map["ret"] = "-1"
                        map["purchaseData"] = mPurchase.data
                        map["token"] = mPurchase.token
                        NotificationCenter.postNotification(
                            ToteScanApp.applicationContext(),
                            NotificationType.VerifyPurchaseResponse,
                            map
                        )
                    }
                } catch (e: IOException) {
                    // A read or parse IOException is reported exactly like a network failure, with
                    // ret "-1".
                    onFailure(call, e)
                }
            }
        }
        client.newCall(request).enqueue(UserModelProcessPurchase(purchase));
    }

    /**
     * Only one label request runs at a time. A second call while one is pending returns without
     * sending and without posting anything.
     */
    public  fun getLabelSheets() {
        if (m_isRequestingLabels)
        {
            return;
        }
        m_isRequestingLabels = true;
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "gpl")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelGetLabelSheets : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The flag is cleared before the notification is posted, so a listener can call
                // getLabelSheets again right away.
                UserModel.m_isRequestingLabels = false;
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.MyLabelsResponse, HashMap<String, String>()
                );
            }
            override fun onResponse(call: Call, response: Response) {
                UserModel.m_isRequestingLabels = false;
                // The failure branches below post an empty map. Listeners tell failure from
                // success by the missing isSuccess key.
                val ret = response?.body?.string()
                try {
                    val adapter: JsonAdapter<MyLabelsTop> =
                        Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                            .adapter(MyLabelsTop::class.java)
                    // The parsed object is used only to check that the body is valid MyLabelsTop
                    // JSON.
                    val info = adapter.fromJson(ret)
                    if (info != null) {
                        // The listener parses the sheets itself from the raw body.
                        val map = HashMap<String, String>()
                        map["isSuccess"] = true.toString()
                        map["body"] = ret!!
                        NotificationCenter.postNotification(
                            ToteScanApp.applicationContext(), NotificationType.MyLabelsResponse, map
                        );
                    } else {
                        NotificationCenter.postNotification(
                            ToteScanApp.applicationContext(), NotificationType.MyLabelsResponse, HashMap<String, String>()
                        );
                    }
                } catch (e: IOException) {
                    NotificationCenter.postNotification(
                        ToteScanApp.applicationContext(), NotificationType.MyLabelsResponse, HashMap<String, String>()
                    );
                }
            }
        }
        client.newCall(request).enqueue(UserModelGetLabelSheets());
    }

    /**
     * Posts ProfileInfoUpdated with rtType "ap". The new profile is not added to m_userInfo here;
     * a later fetchJSON brings it in.
     */
    public fun createProfile( title: String) {
        if (m_isUpdatingProfiles) {
            return
        }
        // updateProfileById and deleteProfileById share this flag, so only one profile change can
        // be pending at a time.
        m_isUpdatingProfiles = true;

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "ap")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("title", title)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelCreateProfile : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The flag is cleared in both callbacks. Otherwise every later profile call would
                // return early.
                m_isUpdatingProfiles = false
                val map = HashMap<String, String>()
                map["isSuccess"] = false.toString()
                map["rtType"] = "ap"
                map["ret"] = "-1"
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.ProfileInfoUpdated, map
                )
            }
            override fun onResponse(call: Call, response: Response) {
                m_isUpdatingProfiles = false
                val ret = response?.body?.string()
                val adapter: JsonAdapter<TSResult> =
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(TSResult::class.java)
                // isSuccess is "true" for any response; the outcome is in ret. If info is null,
                // info?.ret.toString() gives the string "null", not "-1".
                val info = adapter.fromJson(ret)
                val map = HashMap<String, String>()
                map["isSuccess"] = true.toString()
                map["rtType"] = "ap"
                map["ret"] = info?.ret.toString()
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.ProfileInfoUpdated, map
                )
            }
        }

        client.newCall(request).enqueue(UserModelCreateProfile());
    }

    /**
     * Renames profile profID on the server. The cached name changes only if the server returns ret
     * 1 and profID is the active profile.
     */
    public fun updateProfileById(profID: String, title: String) {
        if (m_isUpdatingProfiles) {
            return
        }
        m_isUpdatingProfiles = true;

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "ep")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("prid", profID)
            .add("title", title)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelUpdateProfileById : Callback {
            override fun onFailure(call: Call, e: IOException) {
                m_isUpdatingProfiles = false
                val map = HashMap<String, String>()
                map["isSuccess"] = false.toString()
                map["rtType"] = "ep"
                map["ret"] = "-1"
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.ProfileInfoUpdated, map
                )
            }
            override fun onResponse(call: Call, response: Response) {
                m_isUpdatingProfiles = false
                val ret = response?.body?.string()
                val adapter: JsonAdapter<TSResult> =
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(TSResult::class.java)
                // ret?.let skips parsing when the body is null, leaving info null.
                val info = ret?.let { adapter.fromJson(it) }
                // The active profile keeps its place under its new name.
                if (info?.ret == 1 && profID == m_profguid) {
                    m_profname = title
                    // Persisting the new name keeps Prefs in step with memory, so
                    // getStoredUserInfo reads the new title on the next start.
                    Prefs.putString("APP_SETTINGS_PROFILE_NAME6", m_profname)
                }
                val map = HashMap<String, String>()
                map["isSuccess"] = true.toString()
                map["rtType"] = "ep"
                map["ret"] = info?.ret.toString()
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.ProfileInfoUpdated, map
                )
            }
        }
        client.newCall(request).enqueue(UserModelUpdateProfileById());
    }

    /**
     * m_profguid and m_profname are not touched here, even when profID is the active profile.
     */
    public fun deleteProfileById(profID: String) {
        if (m_isUpdatingProfiles) {
            return
        }
        m_isUpdatingProfiles = true;

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "dp")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("prid", profID)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelDeleteProfileById : Callback {
            override fun onFailure(call: Call, e: IOException) {
                m_isUpdatingProfiles = false
                val map = HashMap<String, String>()
                map["isSuccess"] = false.toString()
                map["rtType"] = "dp"
                map["ret"] = "-1"
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.ProfileInfoUpdated, map
                )
            }
            override fun onResponse(call: Call, response: Response) {
                m_isUpdatingProfiles = false
                val ret = response?.body?.string()
                val adapter: JsonAdapter<TSResult> =
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(TSResult::class.java)
                val info = ret?.let { adapter.fromJson(it) }
                val map = HashMap<String, String>()
                map["isSuccess"] = true.toString()
                map["rtType"] = "dp"
                map["ret"] = info?.ret.toString()
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.ProfileInfoUpdated, map
                )
            }
        }
        client.newCall(request).enqueue(UserModelDeleteProfileById());
    }

    /**
     * Shares m_isUpdatingLocations with deleteLocationById and posts LocationInfoUpdated with
     * rtType "al".
     */
    public fun createLocation( title: String) {
        if (m_isUpdatingLocations) {
            return
        }
        m_isUpdatingLocations = true;

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "al")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("title", title)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelCreateLocation : Callback {
            override fun onFailure(call: Call, e: IOException) {
                m_isUpdatingLocations = false
                val map = HashMap<String, String>()
                map["isSuccess"] = false.toString()
                map["rtType"] = "al"
                map["ret"] = "-1"
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.LocationInfoUpdated, map
                )
            }
            // As with profiles, a received response always gives isSuccess "true", with the
            // server's code, or "null", in ret.
            override fun onResponse(call: Call, response: Response) {
                m_isUpdatingLocations = false
                val ret = response?.body?.string()
                val adapter: JsonAdapter<TSResult> =
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(TSResult::class.java)
                val info = adapter.fromJson(ret)
                val map = HashMap<String, String>()
                map["isSuccess"] = true.toString()
                map["rtType"] = "al"
                map["ret"] = info?.ret.toString()
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.LocationInfoUpdated, map
                )
            }
        }

        client.newCall(request).enqueue(UserModelCreateLocation());
    }

    /**
     * Sends the location's title along with locid.
     */
    public fun deleteLocationById(locID: String, title: String) {
        if (m_isUpdatingLocations) {
            return
        }
        m_isUpdatingLocations = true;

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "dl")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .add("locid", locID)
            .add("title", title)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelDeleteLocationById : Callback {
            override fun onFailure(call: Call, e: IOException) {
                m_isUpdatingLocations = false
                val map = HashMap<String, String>()
                map["isSuccess"] = false.toString()
                map["rtType"] = "dl"
                map["ret"] = "-1"
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.LocationInfoUpdated, map
                )
            }
            override fun onResponse(call: Call, response: Response) {
                m_isUpdatingLocations = false
                val ret = response?.body?.string()
                val adapter: JsonAdapter<TSResult> =
                    Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(TSResult::class.java)
                val info = ret?.let { adapter.fromJson(it) }
                val map = HashMap<String, String>()
                map["isSuccess"] = true.toString()
                map["rtType"] = "dl"
                map["ret"] = info?.ret.toString()
                NotificationCenter.postNotification(
                    ToteScanApp.applicationContext(), NotificationType.LocationInfoUpdated, map
                )
            }
        }
        client.newCall(request).enqueue(UserModelDeleteLocationById());
    }

    /**
     * Returns the zero-based position of the first profile whose title matches exactly
     * (case-sensitive). With titles [Home, Garage], "Garage" gives 1 and "Attic" gives -1. With
     * duplicate titles the earlier one wins.
     */
    public fun getProfileIDByTitle(profTitle: String): Int {
        var info = UserModel.getUserInfo()
        var index: Int = 0

        // The counter is only advanced past non-matching profiles; -1 means no profile matches.
        info.profiles!!.forEach { profileInfo ->
            if (profileInfo.title.equals(profTitle)) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Returns recGUID of the first device with device_type "10", or "" when there is none.
     * unlinkAlexa treats "" as nothing to unlink.
     */
    public fun getAlexaRecId(): String {
        val info = UserModel.getUserInfo()
        var alexaRecId: String = ""

        // Device type "10" marks a linked Alexa device
        info.linked_devices!!.forEach { device ->
            if (device.device_type.equals("10")) {
                alexaRecId = device.recGUID
                return alexaRecId
            }
        }
        return alexaRecId
    }

    /**
     * Uses the same device_type test as getAlexaRecId, so the two always agree on whether a device
     * is linked.
     */
    public fun IsAlexaLinked(): Boolean {
        val info = UserModel.getUserInfo()
        info.linked_devices!!.forEach { device ->
            if (device.device_type.equals("10")) {
                return true
            }
        }
        return false
    }

    /**
     * ret is "1" when the user info loaded, "-1" when the load failed (isSuccess false), or the
     * server's own code such as "-300" for an invalid session. then, if given, is posted after.
     */
    private fun doNotifyUserInfoUpdated(ret: String, then: NotificationType? = null) {
        val map = HashMap<String, String>()
        // Only "-1" counts as failure. A server code such as "-300" still gives isSuccess "true"
        // with ret "-300", so listeners must check ret as well.
        map["isSuccess"] = (ret != "-1").toString()
        map["ret"] = ret
        map["rtType"] = "gu"
        NotificationCenter.postNotification(
            ToteScanApp.applicationContext(), NotificationType.UserInfoUpdatedResponse, map
        )
        if (then != null) {
            // The follow-up notification gets the same map, so its listener sees the load result.
            NotificationCenter.postNotification(ToteScanApp.applicationContext(), then, map)
        }
    }
    /**
     * Does nothing while there is no stored uuid, so no request goes out before the user is known.
     */
    public fun refreshInfo() {
        if (!m_uuid.isNullOrBlank()) {
            fetchJSON()
        }
    }

    /**
     * Does nothing when no Alexa device is linked. Either way the user info is then reloaded and
     * AlexaUnlinkingResponse posted after it.
     */
    fun unlinkAlexa() {
        val alexaRecId = getAlexaRecId()
        // An empty id means no matching device, and nothing is posted in that case.
        if (alexaRecId.isEmpty()) { return }

        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "aua")
            .add("uuid", UserModel.getUserUUID())
            .add("authuuid", UserModel.getUserAuthUUID())
            .add("dri", alexaRecId)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelUnlinkAlexa : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The unlink outcome itself is never reported. Both paths reload the user info,
                // and the listener for AlexaUnlinkingResponse can then check IsAlexaLinked on the
                // fresh data.
                fetchJSON(NotificationType.AlexaUnlinkingResponse)
            }
            override fun onResponse(call: Call, response: Response) {
                response.close()
                fetchJSON(NotificationType.AlexaUnlinkingResponse)
            }
        }
        client.newCall(request).enqueue(UserModelUnlinkAlexa());
    }

    /**
     * Loads the user info and posts UserInfoUpdatedResponse, then the optional follow-up type. A
     * busy flag does not guard it, so overlapping calls each post their own notifications.
     */
    public fun fetchJSON(then: NotificationType? = null) {
        val client = OkHttpClient()
        val requestBody = FormBody.Builder()
            .add("rt", "gu")
            .add("uuid", m_uuid!!)
            .add("authuuid", m_authUUID!!)
            .build()
        val request = Request.Builder()
            .url(BACKEND_URL)
            .post(requestBody)
            .build()

        class UserModelFetchJSON : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Marks the load as tried and failed, so triedLoading and failedLoading both
                // return true.
                UserModel.m_triedLoading = true
                UserModel.m_failedLoading = true
                doNotifyUserInfoUpdated("-1", then)
            }

            override fun onResponse(call: Call, response: Response) {
                UserModel.m_triedLoading = true
                // Cleared before parsing. The branches below set it back to true when the body
                // holds no user.
                UserModel.m_failedLoading = false
                val ret = response?.body?.string()
                try {
                    val adapter: JsonAdapter<UserInfoTop> =
                        Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                            .adapter(UserInfoTop::class.java)
                    // The reply is parsed as UserInfoTop, whose userinfo field holds the user and
                    // whose ret field holds the server's code.
                    val info = adapter.fromJson(ret!!)
                    // A reply without the user keeps the last one and passes on the server's ret.
                    if (info?.userinfo != null) {
                        // Replacing the cached user before notifying means listeners already see
                        // the new data when they call getUserInfo.
                        UserModel.m_userInfo = info.userinfo
                        doNotifyUserInfoUpdated("1", then)
                    } else {
                        // m_userInfo is left untouched here, so getUserInfo still returns the
                        // previous user, if there was one.
                        m_failedLoading = true
                        doNotifyUserInfoUpdated(info?.ret ?: "-1", then)
                    }
                } catch (e: IOException) {
                    // A parse IOException is reported as a failed load, with ret "-1".
                    UserModel.m_triedLoading = true
                    m_failedLoading = true
                    doNotifyUserInfoUpdated("-1", then)
                }

            }
        }
        client.newCall(request).enqueue(UserModelFetchJSON())
    }

    /**
     * The body is empty, but calling it still makes the first access to the object. That runs the
     * init block and loads the stored identifiers.
     */
    public fun initialize() {
    }
}

package com.draletec.totescan

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.UserModel
import com.draletec.totescan.backend.BackendServer
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the app's tests: the backend stand-in runs in-process and the app is pointed at it; each
 * test starts with nothing stored.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: BackendServer get() = Backend.server

    object Backend {
        val server: BackendServer by lazy {
            BackendServer().start().also {
                System.setProperty("totescan.backend", it.baseUrl + "/api.php")
                System.setProperty("totescan.pics", it.baseUrl + "/pics/")
                System.setProperty("totescan.files", it.baseUrl + "/user-pages/")
            }
        }
    }

    @Before
    fun resetApp() {
        server
        ToteScanApp.signOut()
        ToteItemsModel.clear()
        ToteScanApp.doLogout = true
        System.clearProperty("totescan.camera.image")
    }

    /** Runs the main looper until cond holds; OkHttp answers on its own threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T {
        val activity = Robolectric.buildActivity(cls, intent.setClassName("com.draletec.totescan", cls.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Opens the screen that activity started last, as the system would. */
    fun follow(activity: Activity): Activity {
        val next = shadowOf(activity).nextStartedActivity ?: throw AssertionError("${activity.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    fun startedClass(activity: Activity): String? = shadowOf(activity).peekNextStartedActivity()?.component?.className

    /** The text of the message bar showing on the screen, if any. */
    fun barText(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun waitForBar(activity: Activity, text: String) = waitUntil("bar \"$text\"") { barText(activity) == text }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun clickDialog(which: Int) {
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lays a list out at phone size so its rows exist. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun api(vararg fields: Pair<String, String>): com.google.gson.JsonObject {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val reply = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "/api.php").post(body).build()).execute()
        return JsonParser.parseString(reply.body!!.string()).asJsonObject
    }

    /** An account made on the backend and stored as the app stores it after sign-up. */
    fun signIn(email: String = "user${System.nanoTime()}@example.com"): String {
        api("rt" to "gc", "e" to email)
        val reply = api("rt" to "rd", "e" to email, "c" to server.lastCode(email)!!, "fg" to "fg")
        val user = reply["user"].asJsonObject
        Prefs.putString(APP_SETTINGS_UUID, user["uuid"].asString)
        Prefs.putString(APP_SETTINGS_AUTH_UUID, user["authuuid"].asString)
        Prefs.putString(APP_SETTINGS_EMAIL, email)
        Prefs.putString(APP_SETTINGS_PROFILE_GUID, reply["prid"].asString)
        Prefs.putString(APP_SETTINGS_PROFILE_NAME, reply["prnm"].asString)
        UserModel.getStoredUserInfo()
        return email
    }

    fun session() = arrayOf("uuid" to UserModel.getUserUUID(), "authuuid" to UserModel.getUserAuthUUID())
}

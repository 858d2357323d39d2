package com.draletec.totescan

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Toast
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.draletec.totescan.Model.ToteItemsModel
import com.draletec.totescan.Model.UserModel
import com.draletec.totescan.backend.BackendServer
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import javax.imageio.ImageIO
import com.pixplicity.easyprefs.library.Prefs
import java.util.UUID
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Robolectric's text toasts have no view, unlike a targetSdk 29 app's, and showInfoToast colours it. */
@Implements(Toast::class)
class TextToastShadow : ShadowToast() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "makeText")
        fun makeTextToast(context: Context, text: CharSequence, duration: Int): Toast = Toast(context).apply {
            setDuration(duration)
            view = TextView(context).apply { id = android.R.id.message }
            setText(text)
        }
    }
}

/**
 * Base of the app's tests: the backend stand-in runs in-process and the app is pointed at it; each
 * test starts with nothing stored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TextToastShadow::class])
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
        // Answers to earlier tests' requests end first; screens of earlier tests stay registered
        // with the process-wide LocalBroadcastManager.
        waitUntil("earlier requests to end") { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        ToteScanApp.signOut()
        ToteItemsModel.clear()
        ToteScanApp.doLogout = true
        System.clearProperty("totescan.camera.image")
        serveAnswers()
        System.setProperty("totescan.pics", server.baseUrl + "/pics/")
    }

    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val network by lazy { connectivity.activeNetworkInfo }

    /** Collects the extras of each notification of type posted from now on. */
    fun notifications(type: NotificationType): List<Map<String, String?>> {
        val got = mutableListOf<Map<String, String?>>()
        NotificationCenter.addObserver(RuntimeEnvironment.getApplication(), type, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got += intent.extras!!.keySet().associateWith { intent.getStringExtra(it) } }
        })
        return got
    }

    fun serveAnswers() = System.setProperty("totescan.backend", server.baseUrl + "/api.php")

    /** Points the app's requests at a page that answers with an error page instead of JSON. */
    fun serveErrorPages() = System.setProperty("totescan.backend", server.baseUrl + "/error-page")

    /** Points the app's requests at a port where nothing listens, so each one fails to connect. */
    fun cutOffBackend() = System.setProperty("totescan.backend", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api.php")

    /** Runs block with the device off the network. */
    fun offline(block: () -> Unit) {
        network
        shadowOf(connectivity).setActiveNetworkInfo(null)
        try { block() } finally { shadowOf(connectivity).setActiveNetworkInfo(network) }
    }

    /** Runs the main looper until cond holds; OkHttp answers on its own threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with real time, so delayed messages (Picasso's) come too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Runs block while the backend holds its answers: a screen that asks in onCreate and listens from
     * onResume is then listening when the answer comes, as it is on a device.
     */
    fun <T> held(block: () -> T): T =
        synchronized(BackendServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(server)!!) { block() }

    /** Brings cls's screen to the front while the backend holds its answers. */
    fun <T : Activity> controller(cls: Class<T>, intent: Intent = Intent()): ActivityController<T> =
        held { Robolectric.buildActivity(cls, intent.setClassName("com.draletec.totescan", cls.name)).setup() }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T {
        val activity = controller(cls, intent).get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun openTote(code: String) = launch(ToteInfoActivity::class.java, Intent().putExtra(INTENT_EXTRA_TOTE_GUUID, code))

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

    /** Lays a list out, tall enough for all its rows to exist. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Swipes a row as ItemTouchHelper would once the finger leaves it. */
    fun swipe(list: RecyclerView, position: Int, direction: Int) {
        rows(list)
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().last()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, direction)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Swipes a row left with the finger as a user does, lets the row slide out, and returns it. */
    fun drag(list: RecyclerView, position: Int): View {
        rows(list)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, at: Long) = MotionEvent.obtain(start, start + at, action, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, 1000f, 0)
        for (i in 1..9) send(MotionEvent.ACTION_MOVE, 1000f - 100f * i, 20L * i)
        send(MotionEvent.ACTION_UP, 100f, 200)
        val canvas = Canvas(Bitmap.createBitmap(1080, 8000, Bitmap.Config.ARGB_8888))
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); list.draw(canvas) }
        return row
    }

    fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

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

    /** Loads the signed-in user's info into UserModel for the first time, as the main screen does. */
    fun loadUserInfo() {
        UserModel.refreshInfo()
        waitUntil("user info") { runCatching { UserModel.getUserInfo().attributes.uuid == UserModel.getUserUUID() }.getOrDefault(false) }
    }

    /** A label the signed-in user has scanned (claimed) and given a title and location. */
    fun makeTote(title: String = "", location: String = "", private: Boolean = false): String {
        val code = UUID.randomUUID().toString()
        api("rt" to "gti", *session(), "prid" to UserModel.getUserProfGUID(), "tid" to code)
        api("rt" to "et", *session(), "tid" to code, "title" to title, "loc" to location, "priv" to if (private) "1" else "0", "prid" to UserModel.getUserProfGUID())
        return code
    }

    /** The tote's items as the backend holds them (null when it has none). */
    fun items(tote: String) =
        api("rt" to "gti", *session(), "prid" to UserModel.getUserProfGUID(), "tid" to tote)["items"]?.asJsonArray?.map { it.asJsonObject }

    /** An item put in a tote through the backend, with photos uploaded from files. */
    fun addItem(tote: String, title: String, description: String = "", quantity: Int = 1, photos: List<File> = emptyList()) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        listOf("rt" to "ni", *session(), "tid" to tote, "title" to title, "desc" to description, "quantity" to quantity.toString(), "produrl" to "")
            .forEach { body.addFormDataPart(it.first, it.second) }
        photos.forEach { body.addFormDataPart("upload_file[]", it.name, it.asRequestBody("image/jpeg".toMediaType())) }
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "/api.php").post(body.build()).build()).execute().close()
    }

    /** A PNG file holding text as a code of the given zxing format (QR for labels, EAN-13 for products). */
    fun codeImage(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): File {
        // Drawn at its natural size, then each module as an equal square of pixels.
        val matrix = MultiFormatWriter().encode(text, format, 0, if (format == BarcodeFormat.QR_CODE) 0 else 40)
        val scale = 6
        val image = BufferedImage(matrix.width * scale, matrix.height * scale, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, if (matrix[x / scale, y / scale]) 0 else 0xFFFFFF)
        return File.createTempFile("code", ".png").also { ImageIO.write(image, "png", it) }
    }

    fun labelUrl(code: String) = "https://totescan.example/t?id=$code"

    /** Shows image to the camera, lets the scanner that caller opened read it, and hands its answer back. */
    fun scan(caller: Activity, image: File): Intent? {
        System.setProperty("totescan.camera.image", image.path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val next = shadowOf(caller).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(CameraXLivePreviewActivity::class.java, next.intent).setup()
        val scanner = controller.get()
        waitUntil("scanner to finish") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); scanner.isFinishing }
        val result = shadowOf(scanner).resultIntent
        shadowOf(caller).receiveResult(next.intent, shadowOf(scanner).resultCode, result)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}

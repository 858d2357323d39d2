/*
 * Application subclass that stores itself in a static field when constructed, so companion helpers
 * can reach the application context without being passed one. onCreate then sets up billing,
 * preferences, the tote and user models, Fresco, a disk-cached Picasso, a purchase listener and
 * the photo picker. The companion also offers app-wide helpers: sign-out, recursive file deletion,
 * refresh notifications, timestamp formatting, a styled toast and a connectivity check. Order
 * matters: applicationContext() needs the constructor to have run, and getBilling() needs onCreate
 * to have assigned mBilling.
 */
package com.draletec.totescan

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.facebook.drawee.backends.pipeline.Fresco
import com.draletec.totescan.Model.TotesModel
import com.draletec.totescan.Model.UserModel
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import lv.chi.chiliphotopicker.loaders.PicassoImageLoader
import lv.chi.photopicker.ChiliPhotoPicker
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.PlayStoreListener

class ToteScanApp() : Application() {

    /**
     * Runs at construction, before onCreate; until then instance is null and applicationContext()
     * throws.
     */
    init {
        ToteScanApp.instance = this@ToteScanApp
    }

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var mBilling: Billing

        /**
         * Stays null until onCreate builds it, so callers must handle null.
         */
        var picassoWithCache: Picasso? = null

        private var instance: ToteScanApp? = null

        var doLogout = true

        fun isEmulator(): Boolean {

            // Matches build properties only; && binds tighter than ||, so BRAND and DEVICE must
            // both start with "generic" for that case to match.
            return Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                    "google_sdk" == Build.PRODUCT
        }

        fun getBilling() : Billing {
           return mBilling
        }

        fun signOut() {
            // Clears the user model first, then the totes model.
            UserModel.clear()
            TotesModel.clear()
        }

        fun deleteRecursive(fileOrDirectory: File) {
            if (fileOrDirectory.isDirectory)
                // Children are deleted first, because File.delete does not remove a non-empty
                // directory.
                for (child in fileOrDirectory.listFiles())
                    deleteRecursive(child)

            // The result of delete is ignored, so a failed deletion goes unreported.
            fileOrDirectory.delete()
        }

        fun sendToteNeedsRefresher() {
            val params = hashMapOf<String, String>()
            // Posts with an empty parameter map and the application context, so any caller can use
            // it without holding a Context.
            NotificationCenter.postNotification (
                this.applicationContext(),
                NotificationType.ToteToRefresh,
                params
            )
        }

        fun sendToteItemNeedsRefresher() {
            val params = hashMapOf<String, String>()
            NotificationCenter.postNotification (
                this.applicationContext(),
                NotificationType.ToteItemToRefresh,
                params
            )
        }

        fun getDateTime(s: String): String? {
            // Treats s as seconds in decimal text, e.g. "1.5" → 1.5 × 1000 = 1500 ms; non-numeric
            // text throws NumberFormatException.
            val inMillis = (s.toFloat() * 1000).roundToLong()
            val date = Date(inMillis)
            // Locale.US keeps the AM/PM text fixed, and the default time zone applies.
            val format = SimpleDateFormat("MM-dd-yyy hh:mm a ",Locale.US)
            return format.format(date).toString()
        }

        fun showInfoToast(text: String) {
            val toast = Toast.makeText(ToteScanApp.applicationContext(), text, Toast.LENGTH_LONG)
            val view = toast.getView()
            // The message view gets white text over the info background colour set below.
            val messageView = toast.getView().findViewById<TextView>(android.R.id.message)
            messageView.setTextColor(Color.WHITE)
            view.setBackgroundColor(ContextCompat.getColor(ToteScanApp.applicationContext(), R.color.toteScanToastInfoBackground))
            toast.show()
        }

        fun hasInternet(): Boolean {
            val connectionType = ToteScanApp.getConnectionType(ToteScanApp.applicationContext())
            // Any nonzero code from getConnectionType (cellular, Wi-Fi or VPN) counts as online.
            return (connectionType == 1) || (connectionType == 2) || (connectionType == 3)
        }

        fun applicationContext() : Context {
            // Throws NullPointerException if no ToteScanApp has been constructed yet.
            return ToteScanApp.instance!!.applicationContext
        }

        // 0 = no connection, 1 = cellular, 2 = Wi-Fi, 3 = VPN
        fun getConnectionType(context: Context) : Int {
            val connectionManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            var returnVal = 0

            // API 23+ reads the active network's capabilities; older versions fall back to
            // activeNetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Returns 0 when there is no connectivity service, no active network or no
                // capabilities.
                val capabilities = connectionManager?.getNetworkCapabilities(connectionManager.activeNetwork) ?: return 0
                // The first match wins, so a network with both Wi-Fi and cellular transport
                // reports 2.
                returnVal = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> 3
                    else -> 0
                }
            } else {
                val networkInfo = connectionManager?.activeNetworkInfo ?: return 0
                returnVal = when {
                    networkInfo.type == ConnectivityManager.TYPE_WIFI -> 2
                    networkInfo.type == ConnectivityManager.TYPE_MOBILE -> 1
                    networkInfo.type == ConnectivityManager.TYPE_VPN -> 3
                    else -> 0
                }
            }

            return returnVal
        }
    }

    private val sInstance = this

    /**
     * Lets callers write app[activity]; throws ClassCastException if the activity's application is
     * not a ToteScanApp.
     */
    operator fun get(activity: Activity): ToteScanApp {
        return activity.application as ToteScanApp
    }

    override fun onCreate() {
        super.onCreate()

        // Supplies the public key that the Checkout library's configuration asks for.
        ToteScanApp.mBilling = Billing(this@ToteScanApp, object: Billing.DefaultConfiguration()
        {
            override fun getPublicKey(): String
            {
                return "YOUR_PLAY_LICENSE_PUBLIC_KEY"
            }
        })

        // Preferences are set up ahead of model initialization.
        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        TotesModel.initialize()
        UserModel.initialize()

        Fresco.initialize(this)

        val httpCacheDirectory = File(cacheDir, "picasso-cache")
        // Allows 15 × 1024 × 1024 = 15,728,640 bytes of HTTP cache under the app cache directory.
        val cache = Cache(httpCacheDirectory, 15L * 1024 * 1024)
        val okHttpClientBuilder = OkHttpClient.Builder()
                .cache(cache)

        //Create an OkHttp downloader, passing it the OkHttpClient as argument
        val downloader = OkHttp3Downloader(okHttpClientBuilder.build())
        // Not installed as Picasso's default, so only code using picassoWithCache gets this disk
        // cache.
        picassoWithCache = Picasso.Builder(this)
                .downloader(downloader)
                .build()

        ToteScanApp.mBilling.addPlayStoreListener(object: PlayStoreListener {
           override fun onPurchasesChanged() {
               Toast.makeText(
                       this@ToteScanApp,
                       "purchases changed",
                       Toast.LENGTH_LONG
               ).show()
           }
        }
        )

        // The authority string must match a FileProvider declared for the app.
        ChiliPhotoPicker.init(
            PicassoImageLoader(),
            "com.draletec.totescan.fileprovider"
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }
}

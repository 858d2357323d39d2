/*
 * Handles broadcasts by posting an InternetConnectivityChanged notification with an empty map and
 * then reporting a connected flag, but only while a listener is registered in the companion
 * object. The flag is true only when ToteScanApp.hasInternet() returns true and
 * ConnectivityManager also reports an active network.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (connectivityReceiverListener != null) {
            val map = HashMap<String,String>()
            NotificationCenter.postNotification(context, NotificationType.InternetConnectivityChanged, map)
            connectivityReceiverListener!!.onNetworkConnectionChanged(isConnectedOrConnecting(context))
        }
    }

    private fun isConnectedOrConnecting(context: Context): Boolean {
        val isNetworkAvailable = ToteScanApp.hasInternet()

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && isNetworkAvailable
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {

        /**
         * Shared by every receiver instance; while it is null, onReceive does nothing.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}

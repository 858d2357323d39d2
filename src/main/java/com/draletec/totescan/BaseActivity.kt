package com.draletec.totescan

import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import com.pd.chocobar.ChocoBar

/**
 * Base of the app's screens. While a screen is in front it registers the ConnectivityReceiver and is
 * its listener, so the user is told when the connection is lost and when it is back.
 */
open class BaseActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {
    private val connectivityReceiver = ConnectivityReceiver()
    private var mShownOffline = false

    override fun onResume() {
        super.onResume()
        ConnectivityReceiver.connectivityReceiverListener = this
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        unregisterReceiver(connectivityReceiver)
        if (ConnectivityReceiver.connectivityReceiverListener === this) {
            ConnectivityReceiver.connectivityReceiverListener = null
        }
        super.onPause()
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showMessage(isConnected)
    }

    /**
     * Shows a bar only when the state changes: lost after being online, or back after being lost.
     */
    fun showMessage(isConnected: Boolean) {
        if (!isConnected && !mShownOffline) {
            mShownOffline = true
            ChocoBar.builder().setActivity(this)
                .setText("No internet connection. Actions that need the internet are unavailable.")
                .setDuration(ChocoBar.LENGTH_INDEFINITE)
                .red()
                .show()
        } else if (isConnected && mShownOffline) {
            mShownOffline = false
            ChocoBar.builder().setActivity(this)
                .setText("The internet connection is back")
                .setDuration(0)
                .green()
                .show()
        }
    }
}

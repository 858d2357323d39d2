/*
 * Wraps LocalBroadcastManager as an in-app publish/subscribe bus keyed by NotificationType. The
 * enum constant's name is the intent action, so an observer receives only posts of its own type.
 */
package com.draletec.totescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.HashMap

object NotificationCenter {

    fun addObserver(context: Context, notification: NotificationType, responseHandler: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(responseHandler, IntentFilter(notification.name));
    }

    fun removeObserver(context: Context, responseHandler: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(responseHandler);
    }

    fun postNotification(context: Context, notification: NotificationType, params: HashMap<String, String>) {
        // Params travel as string extras, so receivers read them back with getStringExtra under
        // the same keys.
        val intent = Intent(notification.name);

        // copy each param into the intent's extras
        for ((key, value) in params) {
            intent.putExtra(key, value);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

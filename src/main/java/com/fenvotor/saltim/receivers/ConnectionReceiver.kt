/*
 * Reacts to connectivity broadcasts while the app is in the foreground. When NetworkChecker finds
 * Wi-Fi or mobile data connected, and both the XMPP host and the service name are stored in
 * default preferences, it asks ConnectionManager to connect. When neither network is connected, it
 * posts a ConnectionLostEvent.
 */
package com.fenvotor.saltim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager

import app.xmpp.support.ConnectionManager

import com.fenvotor.saltim.SaltIMApplication

import calls.events.actions.ConnectionLostEvent

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class ConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != null && intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
            // Broadcasts that arrive while the app is backgrounded are only logged, and no
            // reconnect or lost-connection event follows.
            if (SaltIMApplication.isForeground) {
                if (NetworkChecker.isConnected(context)) {
                    val host = PreferenceManager.getDefaultSharedPreferences(context).getString("XMPP_HOST", null)
                    val serviceName  = PreferenceManager.getDefaultSharedPreferences(context).getString("SERVICE_NAME", null)

                    // Both preferences must be non-null. If either is missing, nothing connects
                    // and only a warning is logged.
                    if (host != null && serviceName != null) {
                        Timber.v("We are good to go. Let's setIdAndConnect the XMPPService")
                        ConnectionManager.connect()
                    }
                    else Timber.w("Cannot continue with service setIdAndConnect as we don't have a host or service name")
                }
                else {
                    Timber.w("ConnectionReceiver: we've gone offline")
                    EventBus.getDefault().post(ConnectionLostEvent())
                }
            }
            else Timber.w("Connection update but we're backgrounded. Ignoring")
        }
    }

    object NetworkChecker {
        @JvmStatic
        fun isConnected(context: Context): Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val wifi: NetworkInfo? =  connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val mobile: NetworkInfo? =  connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

            // Returns true if either network is connected. A missing NetworkInfo counts as
            // disconnected, and both missing gives false.
            return if (wifi == null && mobile == null)
                false
            else {
                (wifi != null && wifi.isConnected) || (mobile!= null && mobile.isConnected)
            }
        }
    }
}

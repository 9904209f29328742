/*
 * Gets the system connectivity service through the SystemService context. At construction it calls
 * EventBus.events() and builds one Wi-Fi and one cellular NetworkRequest, each with a
 * NetworkCallback whose onAvailable and onLost handlers have empty bodies.
 */
package app.connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.events.EventBus
import app.system.SystemService

/**
 * Holds the [ConnectivityManager] and prepares Wi-Fi and cellular network requests and callbacks.
 */
class ConnectivityObserver(
    systemService: SystemService
) {
    /**
     * If the lookup returns another type, the cast throws ClassCastException, and a null result
     * also makes the non-null cast throw.
     */
    private val connectivityManager: ConnectivityManager =
        systemService.context.getSystemService("connectivity") as ConnectivityManager

    init {
        EventBus.events()

        // The requests and callbacks are built but never registered.
        val wifiRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        val cellRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()

        val wifiCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
            }
            override fun onLost(network: Network) {
            }
        }
        val cellCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
            }
            override fun onLost(network: Network) {
            }
        }
    }
}

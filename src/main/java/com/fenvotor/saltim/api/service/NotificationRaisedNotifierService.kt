/*
 * Tells the portal that a notification was shown for a message by sending an asynchronous GET to a
 * URL keyed by device and packet id, logging success or failure. It follows the same steps as
 * DeliveryNotifierService and differs only in the path segment and log text. Its client copies the
 * shared ApiClientProvider client and adds retry on connection failure.
 */
package com.fenvotor.saltim.api.service

import services.DeviceService
import config.PortalConfig
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

open class NotificationRaisedNotifierService (private val deviceService: DeviceService) {

    companion object {
        const val FILTER = "[NOTIFY-NOTIFICATION_RAISED]"
    }

    private val okHttpClient: OkHttpClient

    init {
        // Derived from the shared client
        val builder = ApiClientProvider.getClient().newBuilder()
        builder.retryOnConnectionFailure(true)
        
        okHttpClient = builder.build()
    }

    private fun getPortalHost(): String? {
        return PortalConfig.portalHost
    }

    private fun getRequest(packetId: String): Request {
        val builder = Request.Builder()
        builder.url(getUrl(packetId))
        builder.method("GET", null)
        return builder.build()
    }

    private fun getUrl(packetId: String): String {
        return "https://${getPortalHost()}/ping/event/notified/${getDeviceId()}/$packetId"
    }

    /**
     * Open, so a subclass can change the id placed in the URL.
     */
    open fun getDeviceId(): String {
        return deviceService.deviceId
    }

    /**
     * Returns right after enqueuing, and neither callback rethrows, so failures surface only in
     * the log.
     */
    open fun notifyNotificationRaised(packetId: String) {
        Timber.i("$FILTER Attempting to notify notification raised for message with packetId: $packetId to url: ${getUrl(packetId)}")
        val call = okHttpClient.newCall(getRequest(packetId))

        call.enqueue(object: Callback {

            override fun onFailure(call: Call, e: IOException) {
                Timber.e("$FILTER Failed to notify notification raised for message with packetId: $packetId. $e")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    Timber.i("$FILTER Successfully notified notification raised for message with packetId: $packetId")
                    Timber.i("$FILTER Response: $response")
                } else {
                    Timber.e("$FILTER Failure response when attempting to notify notification raised for message with packetId: $packetId. Code: ${response.code}. Message: ${response.message}")
                }
                // The body is closed first when present, then the response, which frees its
                // connection.
                response.body?.close()
                response.close()
            }
        })
    }
}

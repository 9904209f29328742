package com.fenvotor.saltim.api.service

import services.DeviceService
import config.PortalConfig
import timber.log.Timber
import vg.d0_2
import vg.e_2
import vg.f
import vg.x_2
import vg.z_2
import java.io.IOException

/**
 * Sends a one-shot GET to the portal reporting that a notification was raised; the outcome is only
 * logged, never returned, and nothing here retries.
 */
open class NotificationRaisedNotifierService (private val deviceService: DeviceService) {

    companion object {
        const val FILTER = "[NOTIFY-NOTIFICATION_RAISED]"
    }

    private val okHttpClient: x_2

    init {
        // Derived from the shared client
        val builder = x_2.a_2(ApiClientProvider.getClient())
        builder.f = true
        
        okHttpClient = x_2(builder)
    }

    private fun getPortalHost(): String {
        return PortalConfig.portalHost
    }

    private fun getRequest(packetId: String): z_2 {
        val builder = z_2.a_2()
        builder.g(getUrl(packetId))
        builder.e("GET", null)
        return builder.b()
    }

    private fun getUrl(packetId: String): String {
        return "https://${getPortalHost()}/ping/event/notified/${getDeviceId()}/$packetId"
    }

    open fun getDeviceId(): String {
        return deviceService.deviceId
    }

    open fun notifyNotificationRaised(packetId: String) {
        Timber.i("$FILTER Attempting to notify notification raised for message with packetId: $packetId to url: ${getUrl(packetId)}")
        val call = okHttpClient.b(getRequest(packetId))

        call.I0(object: f {

            override fun onFailure(call: e_2, e: IOException) {
                Timber.e("$FILTER Failed to notify notification raised for message with packetId: $packetId. $e")
            }

            override fun onResponse(call: e_2, response: d0_2) {
                if (response.d()) {
                    Timber.i("$FILTER Successfully notified notification raised for message with packetId: $packetId")
                    Timber.i("$FILTER Response: $response")
                } else {
                    Timber.e("$FILTER Failure response when attempting to notify notification raised for message with packetId: $packetId. Code: ${response.q}. Message: ${response.p}")
                }
                // Body and response are closed on every reply, success status or not; the failure
                // callback has no response to close.
                response.t?.close()
                response.close()
            }
        })
    }
}

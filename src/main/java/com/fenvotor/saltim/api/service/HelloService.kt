/*
 * Builds the JSON body of a hello request, holding device details and, when a token is given, a
 * cloud messaging token, and parses a hello response into a Hello object. Its JSON key constants
 * are also used by SyncTokenService.
 */
package com.fenvotor.saltim.api.service

import android.os.Build
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.fenvotor.saltim.api.Hello
import services.DeviceService
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

open class HelloService(private val deviceService: DeviceService) {

    companion object {
        const val JSON_NAME = "name"
        const val JSON_TOKEN = "token"
        const val JSON_GCM_TOKEN = "gcm_token"
        const val JSON_DEVICE_INFO = "device_info"
    }

    private fun createFCMInfo(token: String): JSONObject {
        val jsonfcmInfo = JSONObject()
        jsonfcmInfo.put(JSON_NAME, "org.example.messenger")
        jsonfcmInfo.put(JSON_TOKEN, token)
        return jsonfcmInfo

    }
    private fun getDeviceInfo(): JSONObject {
        val jsondeviceInfo = JSONObject()
        jsondeviceInfo.put("os", "android")
        // Model is the manufacturer and model joined by one space.
        jsondeviceInfo.put("model",Build.MANUFACTURER + " " + Build.MODEL)
        jsondeviceInfo.put("version",Build.VERSION.RELEASE)
        jsondeviceInfo.put("app_id", "org.example.messenger")
        jsondeviceInfo.put("app_version", "11.32.0")
        return jsondeviceInfo

    }

    /**
     * Parses with a fresh Jackson mapper that ignores unknown fields, and malformed JSON yields
     * null after logging instead of throwing.
     */
    fun createHello(helloResponse: String): Hello? {
        val mapper = ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
        ).registerKotlinModule()
        return try {
            mapper.readValue(helloResponse, Hello::class.java)
        } catch (e: IOException) {
            Timber.e("Failed to parse hello response ${e.message}")
            null
        }
    }

    /**
     * Example: a null token gives only device_info, while a token t adds gcm_token holding the
     * fixed name and token t.
     */
    fun createJsonBody(fcmToken: String?): JSONObject {
        val payload = JSONObject()
        payload.put(JSON_DEVICE_INFO, getDeviceInfo())
        fcmToken?.let {
            payload.put(JSON_GCM_TOKEN, createFCMInfo(it))
        }
        return payload
    }
}

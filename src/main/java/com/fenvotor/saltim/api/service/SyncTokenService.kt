/*
 * Sends a cloud messaging token to the server through ApiUtils.apiHello on the IO dispatcher, but
 * only when SaltAccountService reports an account. The body holds just gcm_token with a fixed name
 * and the token, reusing HelloService's key names. Errors and non-successful responses are logged,
 * never thrown.
 */
package com.fenvotor.saltim.api.service

import account.SaltAccountService
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.api.service.HelloService.Companion.JSON_GCM_TOKEN
import com.fenvotor.saltim.api.service.HelloService.Companion.JSON_NAME
import com.fenvotor.saltim.api.service.HelloService.Companion.JSON_TOKEN
import la.DeviceInfoProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class SyncTokenService (private val deviceInfoProvider: DeviceInfoProvider,
                        private val saltAccountService: SaltAccountService) {

    suspend fun syncToken(token: String?) = withContext(Dispatchers.IO) {

        Timber.i("syncToken invoked")

        if(!hasAccount()){
            // No account: log and skip the token sync
            Timber.i("Ignoring token sync as the user has no account")
            return@withContext
        }

        // Any Exception from building or sending the request is caught here, so syncToken
        // completes normally.
        try {
            Timber.i("Sending cloud messaging token via 'hello'")
            val syncTokenResponse = ApiUtils.apiHello(getRequest(token))
            if(syncTokenResponse.isSuccessful) {
                Timber.i("Token successfully sync'ed")
            } else {
                Timber.e("Failed to sync token: code: ${syncTokenResponse.code} ${syncTokenResponse.message}")
            }
        } catch (e: Exception) {

            Timber.e(e)
        }

    }

    /**
     * Returns the serialized body, for example gcm_token holding name and token.
     */
    internal fun getRequest(token: String?): String {
        val payload = createJsonBody(token)
        val body = payload.toString()
        return body
    }

    private fun createJsonBody(token: String?): JSONObject {
        val payload = JSONObject()
        payload.put(JSON_GCM_TOKEN, createFCMInfo(token))
        return payload
    }

    private fun createFCMInfo(token: String?) : JSONObject {
        val jsonfcmInfo = JSONObject()
        jsonfcmInfo.put(JSON_NAME, getApplicationId())
        // With Android's org.json, putting a null value removes the key, so syncToken(null) sends
        // gcm_token holding only name.
        jsonfcmInfo.put(JSON_TOKEN, token)
        return jsonfcmInfo

    }

    private fun getApplicationId(): String {
        return "org.example.messenger"
    }

    internal fun hasAccount(): Boolean {
        return saltAccountService.hasAccount()
    }
}

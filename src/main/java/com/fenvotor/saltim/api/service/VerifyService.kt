package com.fenvotor.saltim.api.service

import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.api.VerifiedMessage
import config.PortalConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Verifies the device with the portal at sign-in: POST /verify with the domain and the invitation
 * passcode, signed with that passcode, answered by the account's credentials.
 */
class VerifyService {

    /**
     * Runs on the IO dispatcher. A failed request or an unreadable reply gives status "error" with
     * an empty reason (no usable server reply); the portal's own refusal keeps its reason.
     */
    suspend fun verify(passcode: String): VerifiedMessage = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("domain", PortalConfig.getProfileName())
            .put("passcode", passcode)
            .toString()
        val response = ApiUtils.apiVerify(body, passcode)
        response.use {
            if (!it.isSuccessful) {
                Timber.e("[VERIFY] Verify request failed: ${it.code} ${it.message}")
                return@withContext noReply()
            }
            try {
                val json = JSONObject(it.body!!.string())
                VerifiedMessage(
                    json.optString("status"),
                    json.optString("reason"),
                    json.optString("user"),
                    json.optString("pass"),
                    if (json.isNull("customer")) null else json.optString("customer")
                )
            } catch (e: JSONException) {
                Timber.e("[VERIFY] Unreadable verify reply: $e")
                noReply()
            }
        }
    }

    private fun noReply() = VerifiedMessage("error", "", "", "", null)
}

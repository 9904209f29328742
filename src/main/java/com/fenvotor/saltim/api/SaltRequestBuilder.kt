package com.fenvotor.saltim.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds the portal requests of ApiUtils, each signed with a Hawk Authorization header for its method
 * and URL.
 */
object SaltRequestBuilder {
    private val JSON = "application/json; charset=UTF-8".toMediaType()
    private val BINARY = "application/octet-stream".toMediaType()

    /** An empty pass signs with the account's stored password; /verify passes the one to use. */
    fun postRequest(url: String, jsonBody: String, pass: String): Request {
        val header = if (pass.isEmpty()) ApiUtils.postHawkHeader(url) else ApiUtils.postHawkHeader(url, pass)
        return Request.Builder().url(url)
            .header("Authorization", header)
            .post(jsonBody.toRequestBody(JSON))
            .build()
    }

    fun putRequest(url: String, binaryBody: ByteArray): Request =
        Request.Builder().url(url)
            .header("Authorization", ApiUtils.putHawkHeader(url))
            .put(binaryBody.toRequestBody(BINARY))
            .build()

    fun getRequest(url: String): Request = getRequest(url, mutableListOf())

    fun getRequest(url: String, headers: MutableList<Pair<String, String>>): Request {
        val builder = Request.Builder().url(url).header("Authorization", ApiUtils.getHawkHeader(url))
        headers.forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }
}

/*
 * Builds URLs for the device-scoped IM API under the portal host, signs requests with Hawk using
 * the account password and the device id, and sends them through the shared OkHttp client. Each
 * public apiX method picks an endpoint and delegates to apiCallGet, apiCallPost or apiCallPut.
 * These funnel into sendRequest, which runs executeRequest and then decides whether to repeat.
 * executeRequest stores any corrected clock offset in default shared preferences before that
 * decision, so a repeated request picks up the offset when createHawkAuthHeader signs it again. No
 * network, or any exception, yields a synthetic non-successful response instead of a throw.
 */
package com.fenvotor.saltim.api

import android.accounts.AccountManager
import android.preference.PreferenceManager

import com.fenvotor.saltim.SaltIMApplication.AppHelper as SaltIMApplication
import com.fenvotor.saltim.api.service.ApiClientProvider
import com.fenvotor.saltim.receivers.ConnectionReceiver

import app.account.AccountHelper

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import hawk.HawkAlgorithm
import hawk.HawkRequest

import org.jivesoftware.smack.util.StringUtils

import timber.log.Timber

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import com.fenvotor.saltim.SettingsStore as PreferenceHelper

import config.PortalConfig

import org.joda.time.DateTime

class ApiUtils {
    /**
     * Every member lives in the companion, so callers use ApiUtils.apiX() with no instance.
     */
    companion object {
        /**
         * Prefix on every log line here, so API traffic can be filtered out of the log.
         */
        private const val FILTER = "[API-CALL]"
        /**
         * In milliseconds (30000). It is compared with the absolute server-minus-device
         * difference, so a device clock that is ahead or behind counts the same.
         */
        private const val TIME_DELTA_LIMIT = 30 * 1000 // 30 seconds

        // 1. Hello...
        private const val API_HELLO = "/hello" // POST

        // 2. Channels...
        private const val API_CHANNELS = "/channels" // GET

        // 3. Statistics...
        private const val API_CHANNELS_STATS = "/stats" // GET, POST (corr id appended)

        // 4. Send Broadcast...
        private const val API_CHANNELS_BROADCAST = "/broadcast" // POST

        // 5. Bulk Key Exchange (OLM)...
        private const val API_OLM_OTK_PUT = "/olm_otk_put"
        // Bulk Key Exchange (OLM)...
        private const val API_OLM_OTK_GET = "/olm_otk_get"

        // Manage App Invite Access...
        private const val API_INVITE = "/invite" // POST
        /**
         * Used by apiVerify, the one endpoint called with an explicit password rather than the
         * stored account one.
         */
        private const val API_VERIFY = "/verify" // POST

        // Manage Groups...
        private const val API_GROUPS = "/groups" // GET, POST
        /**
         * This and the following group suffixes are appended after the group jid by
         * getGroupsUrlFor, e.g. .../groups/<jid>/leave.
         */
        private const val API_GROUPS_LEAVE = "/leave" // POST
        private const val API_GROUPS_NAME = "/name" // POST
        private const val API_GROUPS_REMOVE = "/remove" // POST
        private const val API_GROUPS_ADMINS = "/admins" // POST
        private const val API_GROUPS_DISBAND = "/disband" // POST

        // Manage Invite Status...
        private const val API_INVITE_UPDATE = "/invite_update" // POST

        // Roster
        private const val API_ROSTER_GET = "/roster_get" // GET

        // Backup
        private const val API_BACKUP_DETAILS = "/store?action=app-backup" // GET, PUT (the backup itself)
        /**
         * The query string is part of the endpoint, so getUrlFor yields
         * .../<deviceId>/store?action=app-backup-download. Hawk signs only the path, so the action
         * is not covered by the signature.
         */
        private const val API_BACKUP_DOWNLOAD = "/store?action=app-backup-download" // GET


        /**
         * GET helper. Headers are extra request headers, e.g. the If-None-Match pair. An empty
         * list selects the plain builder overload.
         */
        private fun apiCallGet(
            url: String,
            headers: MutableList<Pair<String, String>> = mutableListOf()
        ): Response {
            // Logs only the last path segment without the query, e.g. .../store?action=app-backup
            // logs "store", and a stats URL ending /stats/42 logs "42".
            Timber.i("$FILTER ${url.substringAfterLast("/").substringBefore("?")}")

            // Without connectivity no request is attempted and the caller gets the synthetic
            // response.
            if (isNetworkAvailable()) {
                val request = getRequest(url, headers)
                return try {
                    // Any exception, including a malformed Date header parsed during the skew
                    // check, ends as the synthetic response rather than propagating.
                    sendRequest(request)
                } catch (ex: Exception) {
                    Timber.e("$FILTER API call failed: $url exception:$ex")
                    unsuccessfulResponse()
                }
            }

            return unsuccessfulResponse()
        }

        /**
         * The pass value goes both to the request builder and to sendRequest, so a repeat after a
         * clock correction is signed with the same password.
         */
        private fun apiCallPost(url: String, jsonBody: String, pass: String = ""): Response {
            Timber.i("$FILTER ${url.substringAfterLast("/").substringBefore("?")}")

            if (isNetworkAvailable()) {
                val postRequest = getPostRequest(url, jsonBody, pass)
                return try {
                    sendRequest(postRequest, pass)
                } catch (ex: Exception) {
                    Timber.e("$FILTER API call failed: $url exception:$ex")
                    unsuccessfulResponse()
                }
            }

            return unsuccessfulResponse()
        }

        /**
         * PUT helper for raw bytes. Unlike the POST helper, no password is passed, so a repeat is
         * signed with the stored account password.
         */
        private fun apiCallPut(url: String, binaryBody: ByteArray): Response {
            Timber.i("$FILTER ${url.substringAfterLast("/").substringBefore("?")}")

            if (isNetworkAvailable()) {
                val putRequest = putRequest(url, binaryBody)
                return try {
                    sendRequest(putRequest)
                } catch (ex: Exception) {
                    Timber.e("$FILTER API call failed: $url exception:$ex")
                    unsuccessfulResponse()
                }
            }

            return unsuccessfulResponse()
        }

        /**
         * Reads the account password from AccountManager. A missing password becomes "", which the
         * overload below turns into an empty header.
         */
        fun postHawkHeader(url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account = AccountHelper.getAccount(context)
            val am = AccountManager.get(context)
            val pass = am.getPassword(account) ?: ""

            return postHawkHeader(url, pass)
        }

        /**
         * Signs as POST whatever the request method. Only apiCallPost passes a password down to
         * sendRequest, so this path is used for POST repeats.
         */
        fun postHawkHeader(url: String, pass: String): String {
            if (pass.isEmpty()) {
                Timber.w("Cannot create POST hawk header. null password")
                return ""
            }

            val context = SaltIMApplication.getInstance().applicationContext
            // The device id acts as the Hawk key id and the password as the key.
            return createHawkAuthHeader("POST", pass, SaltIMApplication.getDeviceId(context), url)
        }

        /**
         * Same as postHawkHeader but signed as GET, and without the warning when no password is
         * stored.
         */
        fun getHawkHeader(url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account = AccountHelper.getAccount(context)
            val am = AccountManager.get(context)
            val pass = am.getPassword(account) ?: ""

            return createHawkAuthHeader("GET", pass, SaltIMApplication.getDeviceId(context), url)
        }

        /**
         * Used by apiPutBackup for its Authorization header and signed as PUT.
         */
        fun putHawkHeader(url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account = AccountHelper.getAccount(context)
            val am = AccountManager.get(context)
            val pass = am.getPassword(account) ?: ""

            return createHawkAuthHeader("PUT", pass, SaltIMApplication.getDeviceId(context), url)
        }

        /**
         * Generic form used for repeats when no explicit password was given. The request's own
         * method is signed.
         */
        fun createHawkHeader(method: String, url: String): String {
            val context = SaltIMApplication.getInstance().applicationContext
            val account = AccountHelper.getAccount(context)
            val am = AccountManager.get(context)
            val pass = am.getPassword(account) ?: ""

            return createHawkAuthHeader(method, pass, SaltIMApplication.getDeviceId(context), url)
        }

        /**
         * create a Hawk auth header for a request to a specified URL (uri)
         */
        private fun createHawkAuthHeader(
            method: String,
            password: String,
            deviceId: String,
            url: String
        ): String {
            // Any empty input yields "" instead of a header, so the request goes out with an empty
            // Authorization value.
            if (password.isEmpty() || password.isEmpty() || deviceId.isEmpty() || url.isEmpty()) {
                return ""
            }

            try {
                // Get the time delta that we calculate between our clock and the hawk servers clock.
                val timeOffset = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext).getLong("pref_hawk_time_delta", 0)

                Timber.i("$FILTER createHawkAuthHeader. Current delta is $timeOffset")

                // A URL that does not parse, or does not convert to a URI, lands in the catch
                // blocks and yields "".
                val uri = URL(url).toURI()

                // Only the path and host are signed; the query string and port are not passed,
                // e.g. ?jid=... on olm_otk_get is outside the signature.
                val request = HawkRequest.create(method, uri.path, uri.host)
                request.credentials(deviceId, password, HawkAlgorithm.SHA_256)
                // Hawk timestamps are seconds, so the corrected millisecond clock is divided by
                // 1000. E.g. device 1000000000000 ms with offset +45000 gives 1000000045. The
                // six-character random string is the nonce.
                request.timestamp((Date().time + timeOffset) / 1000, StringUtils.randomString(6))
                if (getPSK().isNotEmpty()) {
                    request.ext(getPSK())
                }
                val requestHeader = request.build().header()

                if (getPSK().isNotEmpty()) {
                    // strip the pre-shared key from the header
                    return requestHeader.toString().replace(getPSK(), "")
                }

                return requestHeader.toString()
            } catch (e: URISyntaxException) {
                Timber.e("URISyntaxException: $e")
            } catch (e: MalformedURLException) {
                Timber.e("MalformedURLException: $e")
            }

            return ""
        }

        // Pre-shared key; empty means none is used.
        private fun getPSK(): String {
            return ""
        }

        /**
         * No password is passed, so a repeat after a clock correction is signed with the stored
         * account password.
         */
        fun apiHello(jsonBody: String): Response = apiCallPost(getUrlFor(API_HELLO), jsonBody)

        fun apiInvite(jsonBody: String): Response =
            apiCallPost(getUrlFor(API_INVITE), jsonBody)

        /**
         * Signs with the given password instead of the stored one, both on the first send and on
         * any repeat.
         */
        fun apiVerify(jsonBody: String, pass: String): Response =
            apiCallPost(getUrlFor(API_VERIFY), jsonBody, pass)

        fun apiGetBackupDetails(): Response = apiCallGet(getUrlFor(API_BACKUP_DETAILS))

        /** Stores [backup] as the account's backup, replacing the one before. */
        fun apiPutBackup(backup: RequestBody): Response {
            // Builds its own request and Authorization header with putHawkHeader instead of going
            // through apiCallPut, but keeps the same offline and exception handling.
            val url = getUrlFor(API_BACKUP_DETAILS)
            Timber.i("$FILTER store (backup upload)")
            if (!isNetworkAvailable()) return unsuccessfulResponse()
            return try {
                // Goes through sendRequest, so a skewed clock still triggers the single re-signed
                // repeat.
                sendRequest(Request.Builder().url(url).header("Authorization", putHawkHeader(url)).put(backup).build())
            } catch (ex: Exception) {
                Timber.e("$FILTER API call failed: $url exception:$ex")
                unsuccessfulResponse()
            }
        }

        /** The account's backup; its body is the encrypted backup file. */
        fun apiGetBackup(): Response = apiCallGet(getUrlFor(API_BACKUP_DOWNLOAD))

        /**
         * Sends If-None-Match with the stored groups ETag; a 304 reply counts as complete in
         * responseRequiresNoFurtherAction.
         */
        fun apiGroups(): Response = apiCallGet(getUrlFor(API_GROUPS), getGroupsRequestHeaders())

        /**
         * No suffix, so the URL ends at the group jid: .../<deviceId>/groups/<jid>.
         */
        fun apiGetGroup(groupJid: String): Response = apiCallGet(getGroupsUrlFor("", groupJid))

        fun apiCreateOrUpdateSingleGroup(jid: String): Response =
            apiCallGet(getGroupsUrlFor("", jid))

        /**
         * Conditional on the stored broadcasts ETag, like apiGroups.
         */
        fun apiGetChannels(): Response =
            apiCallGet(getUrlFor(API_CHANNELS), getBroadcastsRequestHeaders())

        /**
         * Fetches .../channels/<jid> with the broadcasts ETag header.
         */
        fun apiGetChannelInfoForJid(jid: String): Response =
            apiCallGet(getChannelsUrlFor("", jid), getBroadcastsRequestHeaders())

        fun apiRequestRoster(): Response =
            apiCallGet(getUrlFor(API_ROSTER_GET), getRosterRequestHeaders())

        fun apiSendBroadcast(jid: String, jsonBody: String): Response {
            return apiCallPost(getChannelsUrlFor(API_CHANNELS_BROADCAST, jid), jsonBody)
        }

        fun apiSendBroadcastBurn(jid: String, jsonBody: String): Response {
            return apiCallPost(getChannelsUrlFor(API_CHANNELS_BROADCAST, jid), jsonBody)
        }

        /**
         * E.g. jid "room@x" and corrId "42" give .../<deviceId>/channels/room@x/stats/42.
         */
        fun apiGetStatsFor(jid: String, corrId: String): Response {
            return apiCallGet(getChannelsUrlFor(API_CHANNELS_STATS, jid, corrId))
        }

        fun apiMarkBroadcastAs(
            jid: String,
            corrId: String,
            type: String,
            jsonBody: String
        ): Response {
            // The type is appended after the corr id, e.g. .../channels/room@x/stats/42/read for
            // type "read".
            return apiCallPost("${getChannelsUrlFor(API_CHANNELS_STATS, jid, corrId)}/$type", jsonBody)
        }

        fun apiOlmOtkPut(jsonBody: String): Response {
            val url = getUrlFor(API_OLM_OTK_PUT)
            // The JSON text is sent as its default UTF-8 bytes in a PUT body.
            return apiCallPut(url, jsonBody.toByteArray())
        }

        /**
         * The jid goes in the query string, URL-encoded.
         */
        fun apiOlmOtkGet(jid: String): Response =
            apiCallGet("${getUrlFor(API_OLM_OTK_GET)}?jid=${encodeForUrl(jid)}")

        fun apiUpdateInvite(jsonBody: String): Response {
            return apiCallPost(getUrlFor(API_INVITE_UPDATE), jsonBody)
        }

        fun apiCreateGroup(jsonBody: String) = apiCallPost(getUrlFor(API_GROUPS), jsonBody)

        fun apiAddGroupAdmins(jid: String, jsonBody: String) =
            apiCallPost(getGroupsUrlFor(API_GROUPS_ADMINS, jid), jsonBody)

        fun apiAddMembersToGroup(jid: String, jsonBody: String) =
            apiCallPost(getGroupsUrlFor("", jid), jsonBody)

        fun apiRemoveMembersFromGroup(jid: String, jsonBody: String) =
            apiCallPost(getGroupsUrlFor(API_GROUPS_REMOVE, jid), jsonBody)

        fun apiChangeGroupName(jsonBody: String, jid: String) =
            apiCallPost(getGroupsUrlFor(API_GROUPS_NAME, jid), jsonBody)

        fun apiRemoveFromGroup(jsonBody: String, jid: String) =
            apiCallPost(getGroupsUrlFor(API_GROUPS_REMOVE, jid), jsonBody)

        fun apiDisbandGroup(jsonBody: String, jid: String) =
            apiCallPost(getGroupsUrlFor(API_GROUPS_DISBAND, jid), jsonBody)

        fun apiLeaveGroup(jsonBody: String, jid: String) =
            apiCallPost(getGroupsUrlFor(API_GROUPS_LEAVE, jid), jsonBody)

        /**
         * Sends once and repeats at most once. The pass value only decides how the repeat is
         * signed.
         */
        private fun sendRequest(request: Request, pass: String = ""): Response {
            val response = executeRequest(request)
            // isRepeatRequired runs after executeRequest has already stored any new offset on a
            // 401.
            return if (isRepeatRequired(response)) {
                response.close()
                // The single retry runs only after executeRequest has stored a corrected clock
                // offset on a 401, so the repeat is signed again, with the adjusted timestamp (and
                // the password the request was signed with). There is only one repeat; a second
                // failure is returned as it is.
                val url = request.url.toString()
                // The header() call on the builder replaces the earlier Authorization value
                // instead of adding a second one.
                val header = if (pass.isEmpty()) createHawkHeader(request.method, url) else postHawkHeader(url, pass)
                return executeRequest(request.newBuilder().header("Authorization", header).build()) // Run again, delta has been fixed.
            } else {
                response
            }
        }

        /**
         * True when the response is neither 2xx nor 304 and its Date header is more than 30 s from
         * the device clock. The status code is not checked further, so a skewed non-401 failure
         * also repeats, without any new offset having been stored.
         */
        private fun isRepeatRequired(response: Response): Boolean {
            if (responseRequiresNoFurtherAction(response)) {
                return false
            }

            // With no Date header there is nothing to measure skew against, so no repeat.
            response.header("Date")?.let {
                val delta = getTimeDelta(response)
                if (isDeltaTooHigh(delta)) {
                    Timber.i(
                        "$FILTER Repeat required as device time is more then 30 seconds (${
                            TimeUnit.MILLISECONDS.toSeconds(
                                delta
                            )
                        }s) out from server time"
                    )
                    return true
                }
            }

            // No, no repeat required.
            return false
        }


        /**
         * 304 is the expected reply to an If-None-Match request whose ETag still matches.
         */
        private fun responseRequiresNoFurtherAction(response: Response) =
            response.isSuccessful || response.code == HttpURLConnection.HTTP_NOT_MODIFIED

        /**
         * Order matters: the offset update must run on every response before anyone inspects it
         * for a repeat.
         */
        private fun executeRequest(request: Request) =
            updateHawkTimeDelta(createNewCall(request).execute())

        private fun unsuccessfulResponse(): Response {
            // The request is only there because OkHttp's Response.Builder requires one; it is
            // never sent.
            val fakeRequest = Request.Builder().url(getApiBaseUrl()).build()
            // A 301 code is outside 200..299, so isSuccessful is false and callers treat it as a
            // failure with an empty body.
            return Response.Builder()
                .request(fakeRequest)
                .message("Fake")
                .protocol(Protocol.HTTP_1_0)
                .code(HttpURLConnection.HTTP_MOVED_PERM)
                .body("".toResponseBody(null))
                .build()
        }

        private fun getPostRequest(
            url: String,
            jsonBody: String,
            pass: String = ""
        ): Request {
            // The pass value is forwarded so the builder can sign with an explicit password
            // instead of the stored one.
            return SaltRequestBuilder.postRequest(url, jsonBody, pass)
        }

        private fun putRequest(
            url: String,
            binaryBody: ByteArray
        ): Request {
            return SaltRequestBuilder.putRequest(url, binaryBody)
        }

        private fun getRequest(
            url: String,
            headers: MutableList<Pair<String, String>> = mutableListOf()
        ): Request {
            // The ETag helpers always supply one pair, so those calls take the overload with
            // headers.
            return if (headers.isEmpty())
                SaltRequestBuilder.getRequest(url)
            else
                SaltRequestBuilder.getRequest(url, headers)

        }

        private fun isNetworkAvailable(): Boolean {
            // Checked before each call, so offline requests never reach OkHttp.
            return ConnectionReceiver.NetworkChecker.isConnected(SaltIMApplication.getInstance())
        }

        /**
         * To Prevent Hawk failures when client clock is too far out from server time, retrieve time
         * value from response and store. Sending requests with the device time is effectively screwed
         * so we adjust the time offset here.
         */
        private fun updateHawkTimeDelta(response: Response): Response {
            // Returns early for every response except a 401. The skew is only measured when the
            // server refused authentication.
            if (response.isSuccessful || response.code != HttpURLConnection.HTTP_UNAUTHORIZED) {
                // store an offset of 0 when none is set yet
                val prefs = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                if (!prefs.contains("pref_hawk_time_delta")) {
                    // Seeds the key with 0 the first time, so later reads find an explicit value.
                    prefs.edit().putLong("pref_hawk_time_delta", 0).apply()
                }

                return response
            }

            // we have a 401, hawk might be the cause

            response.header("Date")?.let {
                // java.util.Date(String) parses the HTTP date. An unparseable value throws
                // IllegalArgumentException, which the callers' catch blocks turn into the
                // synthetic response.
                val time = Calendar.getInstance()
                time.time = Date(response.header("Date"))
                val timeOffset = time.time.time
                val serverTime = DateTime(timeOffset)
                val clientTime = DateTime()
                // Positive means the server is ahead. E.g. server 12:00:45 and device 12:00:00
                // give +45000 ms.
                val timeDelta = serverTime.toInstant().millis - clientTime.toInstant().millis

                // E.g. +45000 exceeds 30000 and is stored; +20000 is not stored.
                if (abs(timeDelta) > TIME_DELTA_LIMIT) {
                    // if the delta is over 30 seconds difference, we can store a delta to update
                    // the header generation
                    Timber.i("$FILTER Device time is incorrect by a delta greater than 30 seconds. Setting time delta to $timeDelta")
                    // The delta is measured against the uncorrected device clock, so it replaces
                    // the stored offset instead of adding to it.
                    PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext).edit().putLong("pref_hawk_time_delta", timeDelta).apply()
                } else {
                    // weird that we have a 401 but still within 30 seconds, don't set
                    // the time delta. Log a warning note.
                    Timber.w("We've received a 401 but our time delta isn't greater than 30 seconds. Delta: $timeDelta")
                }
            }

            // Either way, return the response...
            return response
        }

        /**
         * Same server-minus-device calculation as in updateHawkTimeDelta, but without storing
         * anything. Used only to decide on a repeat.
         */
        private fun getTimeDelta(response: Response): Long {
            val time = Calendar.getInstance()
            time.time = Date(response.header("Date"))
            val serverTime = DateTime(time.time)
            val clientTime = DateTime()

            Timber.i("$FILTER serverTime: $serverTime")
            Timber.i("$FILTER clientTime: $clientTime")

            // Measured against the raw device clock, not the stored offset, so a device still off
            // by more than 30 s keeps qualifying for a repeat on each failed call.
            return serverTime.toInstant().millis - clientTime.millis
        }

        /**
         * Strictly greater, so exactly 30000 ms of skew does not count.
         */
        private fun isDeltaTooHigh(delta: Long): Boolean {
            return abs(delta) > TIME_DELTA_LIMIT
        }

        /**
         * Wrapped as a one-item mutable list to match apiCallGet's headers parameter.
         */
        private fun getRosterRequestHeaders() =
            listOf(getRosterETagRequestHeader()).toMutableList()

        private fun getBroadcastsRequestHeaders(): MutableList<Pair<String, String>> =
            listOf(getBroadcastsETagRequestHeader()).toMutableList()

        private fun getGroupsRequestHeaders(): MutableList<Pair<String, String>> =
            listOf(getGroupsETagRequestHeader()).toMutableList()

        /**
         * With no stored ETag the default is "", and If-None-Match is still sent with that empty
         * value.
         */
        private fun getGroupsETag(): String =
            PreferenceHelper.getString("groups_etag", "")

        private fun getBroadcastsETag(): String =
            PreferenceHelper.getString("broadcasts_etag", "")

        private fun getRosterETag(): String =
            PreferenceHelper.getString("roster_etag", "")

        /**
         * Standard conditional-request header; the server may answer 304 when the stored ETag
         * still matches.
         */
        private fun getETagRequestHeaderName() = "If-None-Match"

        private fun getGroupsETagRequestHeader() =
            getETagRequestHeaderName() to getGroupsETag()

        private fun getBroadcastsETagRequestHeader() =
            getETagRequestHeaderName() to getBroadcastsETag()

        private fun getRosterETagRequestHeader() =
            getETagRequestHeaderName() to getRosterETag()

        /**
         * Form encoding, so a space becomes "+" and "@" becomes "%40".
         */
        private fun encodeForUrl(input: String) =
            URLEncoder.encode(input, StandardCharsets.UTF_8.name())

        /**
         * Ends with a slash, so the device id is appended directly after it.
         */
        private fun getApiBaseUrl() = "https://${PortalConfig.portalHost}/api3/im/"

        private fun getUrlFor(endpoint: String): String {
            return "${getApiBaseUrl()}${SaltIMApplication.getDeviceId(SaltIMApplication.getInstance().applicationContext)}$endpoint"
        }

        private fun getChannelsUrlFor(
            endpoint: String,
            jid: String,
            corrId: String = ""
        ): String {
            val context = SaltIMApplication.getInstance().applicationContext
            // The jid is inserted unencoded as a path segment, followed directly by the endpoint
            // suffix.
            val channelsUrl = "${getApiBaseUrl()}${SaltIMApplication.getDeviceId(context)}$API_CHANNELS/$jid$endpoint"
            return if (corrId.isNotEmpty()) {
                // The corr id becomes one more path segment, appended after the endpoint.
                return "$channelsUrl/$corrId"
            } else {
                channelsUrl
            }
        }

        /**
         * Same shape as channel URLs, without a corr id: .../<deviceId>/groups/<jid><endpoint>.
         */
        private fun getGroupsUrlFor(endpoint: String, jid: String) =
            "${getApiBaseUrl()}${SaltIMApplication.getDeviceId(SaltIMApplication.getInstance().applicationContext)}$API_GROUPS/$jid$endpoint" // jid = group chat jid

        /**
         * Each request gets a new Call from the client returned by ApiClientProvider.getClient().
         * execute() runs it synchronously on the calling thread.
         */
        private fun createNewCall(request: Request): Call =
            getOkHttpClient().newCall(request)

        private fun getOkHttpClient(): OkHttpClient =
            ApiClientProvider.getClient()
    }
}

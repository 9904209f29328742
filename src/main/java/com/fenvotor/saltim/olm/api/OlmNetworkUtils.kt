/*
 * Fetches a contact's Olm one-time pre-key to open an outbound session, and uploads this account's
 * own one-time keys. getOneTimeKeyForJid checks under reentrantLock whether a fetch is needed,
 * marks the jid in currentlyRequestingJids, then runs the request on a one-off HandlerThread.
 * Packets for a jid whose fetch is pending or whose key is awaited wait in
 * messagesToSendOnPreKeyReturn. Once the session is stored, the triggering packet and every queued
 * one are reposted as NamePair events; failures post PreKeyRequestFailed instead.
 */
package com.fenvotor.saltim.olm.api

import app.xmpp.support.AccountVerifier
import android.os.Handler
import android.os.HandlerThread
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.olm.JsonUtil
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import com.fenvotor.saltim.olm.model.OlmPreKeyPush
import calls.events.actions.MessageRequests
import calls.events.actions.MessageRequests.NamedPair as NamePair
import events.PreKeyRequestFailed
import events.PreKeysUploaded
import okhttp3.Response as ApiResponse
import chat.helpers.JidUtils
import org.matrix.olm.OlmSession
import org.matrix.olm.OlmUtility
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

class OlmNetworkUtils(private val olmSessionRecordRepository: OlmSessionRecordRepository, private val olmAccountRecordRepository: OlmAccountRecordRepository) {
    private val TAG = OlmNetworkUtils::class.java.simpleName

    //First time a jid is added to this we'll request and add +1 message, subsequent messages that need adding just get added to a list for sending
    private val currentlyRequestingJids : MutableList<String> = mutableListOf()
    /**
     * Guards currentlyRequestingJids and the queue lists, so queuing packet ids for a jid and
     * taking its list to flush never interleave, including with the background request thread.
     */
    private val reentrantLock = ReentrantLock()

    /**
     * Keyed by the jid exactly as passed to getOneTimeKeyForJid, not the cleaned form; lists keep
     * arrival order.
     */
    private val messagesToSendOnPreKeyReturn = ConcurrentHashMap<String, ArrayList<String>>()

    /**
     * The lists are plain ArrayLists, so both callers invoke this with reentrantLock held;
     * duplicate packet ids are kept.
     */
    private fun addMessageToHashMap(to: String, packetId: String) {
        Timber.i("Message to: $to with packetId: $packetId added to messages to be sent when pre-key received")
        val packetIds = messagesToSendOnPreKeyReturn[to]

        if (packetIds != null) {
            packetIds.add(packetId)
            messagesToSendOnPreKeyReturn[to] = packetIds
        } else {
            val ids = arrayListOf(packetId)
            messagesToSendOnPreKeyReturn[to] = ids
        }
    }

    /**
     * The list is removed under the lock, then one NamePair per packet id is posted outside it in
     * queue order; no list means nothing is posted.
     */
    private fun sendMessagesAwaitingPreKey(jid: String) {
        reentrantLock.lock()
        val packetIds = try { messagesToSendOnPreKeyReturn.remove(jid) } finally { reentrantLock.unlock() }
        if (packetIds != null) {
            Timber.i("Found messages to: $jid that were awaiting pre-key. Sending now")
            for(packetId in packetIds) {
                EventBus.getDefault().post(NamePair(jid, packetId))
            }
        }
    }

    /**
     * Returns at once if a session exists, queues packetID if a fetch is pending or a key is
     * awaited, and otherwise starts an asynchronous fetch; each early return releases the lock
     * taken here.
     */
    fun getOneTimeKeyForJid(jid: String, packetID: String) {
        val cleanedJid = AccountVerifier.decodeJid(jid).replaceFirst("_at_", "@")

        Timber.i("[LOCK] Taking lock for jid: $cleanedJid")
        reentrantLock.lock()

        Timber.v("checking is awaiting OTK JID: $cleanedJid")
        // Entries are the cleaned jid followed by :: and more text; a match means an earlier fetch
        // got a failed response, so messages queue until the contact's keys-pushed event clears
        // the mark.
        val awaitingOtkSet = SettingsStore.getStringSet2("awaiting_otk_jids")
        if (awaitingOtkSet != null &&
            awaitingOtkSet.isNotEmpty() &&
            Collections.synchronizedSet(awaitingOtkSet).any{it.startsWith("$cleanedJid::")}) {
            Timber.i("[LOCK]$cleanedJid is awaiting an OTK so we aren't requesting again")
            addMessageToHashMap(jid, packetID)
            reentrantLock.unlock()
            return
        }

        if (currentlyRequestingJids.contains(cleanedJid)) {
            Timber.i("[LOCK] Already requesting preKey for: $cleanedJid")
            addMessageToHashMap(jid, packetID)
            reentrantLock.unlock()
            return
        }

        // packetID is neither queued nor reposted on this path.
        val session = olmSessionRecordRepository.getSessionByJid(cleanedJid)
        if (session != null) { //Already have a session for this JID
            Timber.i("[LOCK] We do have a session for: $cleanedJid")
            reentrantLock.unlock()
            return
        }

        // Marking the jid before releasing the lock makes later calls for it queue instead of
        // starting a second fetch.
        currentlyRequestingJids.add(cleanedJid)
        reentrantLock.unlock()
        Timber.i("[LOCK] Adding $cleanedJid to currently requesting. Releasing lock")

        val preKeyThread = HandlerThread("olm_get")
        preKeyThread.start()
        val handler = Handler(preKeyThread.looper)

        handler.post {
            var response: ApiResponse? = null

            try {
                response = ApiUtils.apiOlmOtkGet(cleanedJid)
                if (response.isSuccessful) {
                    var responseStr: String? = null
                    try {
                        responseStr = response.body!!.string()
                    } catch (e: Exception) {
                        Timber.e(e)
                        return@post
                    }

                    try {
                        Timber.v("OLM: Successfully got olm prekey: response:" + responseStr!!)
                        val preKeyGet = JsonUtil.fromJson(responseStr, OlmPreKeyGet::class.java)
                        Timber.d("OLM: Successfully received + parsed OLM preKey: $preKeyGet")

                        //Verify before init session
                        val olmUtility = OlmUtility()
                        olmUtility.verifyEd25519Signature(preKeyGet.identityKeySignature, preKeyGet.fingerprintKey, preKeyGet.identityKey)
                        olmUtility.verifyEd25519Signature(preKeyGet.oneTimeKey.signature, preKeyGet.fingerprintKey, preKeyGet.oneTimeKey.publicKey)

                        val olmSession = OlmSession()
                        Timber.v("OLM: Init'ing outbound session")
                        olmSession.initOutboundSession(olmAccountRecordRepository.myAccount, preKeyGet.identityKey, preKeyGet.oneTimeKey.publicKey)
                        Timber.v("OLM: Successfully init'd outbound session for jid: $cleanedJid")

                        // Stored under the bare form of the original jid, not cleanedJid.
                        olmSessionRecordRepository.addSession(JidUtils.parseBareJid(jid), olmSession)

                        // The triggering packet goes first, then packets queued while the fetch
                        // ran.
                        EventBus.getDefault().post(NamePair(jid, packetID))
                        sendMessagesAwaitingPreKey(jid)

                    } catch (e: IOException) {
                        // Unlike a failed response, this leaves the jid unmarked in the awaiting
                        // set, and packets queued for it stay in the map.
                        Timber.e("OLM: Failed to parse preKey JSON into PreKeyGet object. Exception: $e")
                        Timber.d("OLM: Failed to request oneTimeKey for jid: $cleanedJid. Exception: $e")
                        EventBus.getDefault().post(MessageRequests.ConversationUpdate())
                        EventBus.getDefault().post(PreKeyRequestFailed(cleanedJid))
                    }

                    Timber.i("[LOCK] Taking lock for jid: $cleanedJid")
                    reentrantLock.lock()
                    currentlyRequestingJids.remove(cleanedJid)
                    reentrantLock.unlock()
                    Timber.i("[LOCK] Releasing lock for jid: $cleanedJid")
                } else {
                    Timber.d("OLM: Failed to request preKey for jid: $cleanedJid Code: ${response.code}")
                    EventBus.getDefault().post(MessageRequests.ConversationUpdate())
                    EventBus.getDefault().post(PreKeyRequestFailed(cleanedJid))
                    Timber.i("[LOCK] Taking lock for jid: $cleanedJid")
                    reentrantLock.lock()
                    currentlyRequestingJids.remove(cleanedJid)
                    // Marking the jid makes later calls queue their messages instead of requesting
                    // again.
                    SettingsStore.addAwaitingOtkJid(cleanedJid)
                    reentrantLock.unlock()
                    Timber.i("[LOCK] Releasing lock for jid: $cleanedJid")
                }
            } catch (e: Exception) {
                // Exceptions not handled above, such as from the request itself, post the same
                // failure events but leave the awaiting set unchanged.
                Timber.d("OLM: Failed to request oneTimeKey for jid: $cleanedJid. Exception: $e")
                EventBus.getDefault().post(MessageRequests.ConversationUpdate())
                EventBus.getDefault().post(PreKeyRequestFailed(cleanedJid))
            } finally {
                // Runs on every path, including the early return when the body cannot be read
                // (which posts no events), so the jid leaves currentlyRequestingJids and a later
                // call can fetch again.
                reentrantLock.lock()
                currentlyRequestingJids.remove(cleanedJid)
                reentrantLock.unlock()
                response?.body?.close()
                response?.close()
                preKeyThread.quitSafely()
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread; completed is called whether or not the upload
     * succeeded, but an exception from the JSON or HTTP call propagates before it is reached.
     */
    fun pushOneTimeKeys(preKeyPush: OlmPreKeyPush?, preKeyNetworkOperation: OlmPreKeyManagerJava.PreKeyNetworkOperation) {
        val requestStr = JsonUtil.toJson(preKeyPush)
        val response = ApiUtils.apiOlmOtkPut(requestStr)

        if (response.isSuccessful) {
            Timber.d("OLM: Uploading preKeys Success!!")
            EventBus.getDefault().post(PreKeysUploaded())
        } else {
            Timber.d("OLM: Uploading preKeys Error: %s", response.message)
        }

        response.body?.close()
        response.close()

        preKeyNetworkOperation.completed()
    }
}

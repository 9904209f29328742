package com.fenvotor.saltim.olm.service

import com.fenvotor.saltim.olm.api.OlmNetworkUtils
import com.fenvotor.saltim.olm.api.OlmPreKeyManager
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.model.OlmOneTimeKey
import com.fenvotor.saltim.olm.model.OlmPreKeyPush
import config.PortalConfig
import events.PreKeysUploaded
import olmutils.deserialize
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.pubsub.LeafNode
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmException
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import preferences.PreferenceService
import timber.log.Timber
import javax.inject.Inject

/**
 * This device's side of OLM: its account (created on first start), the stock of one-time keys it keeps on
 * the portal (topped up to [TARGET_KEYS] whenever fewer than [OlmPreKeyManager.PREKEY_THRESHOLD] are left,
 * then announced on its PubSub node), and the decryption of received messages, which starts the inbound
 * session a pre-key message asks for. The account and each session are stored again after every change.
 */
class OlmService @Inject constructor(
    private val accountRepository: OlmAccountRecordRepository,
    private val sessionRepository: OlmSessionRecordRepository,
    private val networkUtils: OlmNetworkUtils,
    private val preKeyManager: OlmPreKeyManager,
    private val preferenceService: PreferenceService
) {

    private val lock = Any()

    /** The connection the last upload went over; replenishing after a used key announces on it too. */
    @Volatile
    private var connection: XMPPConnection? = null

    /** The one-time keys of the upload in progress, counted into the stock once the portal took them. */
    private var pendingKeys = 0

    /** Creates the account on first start and listens for finished key uploads. */
    fun init() {
        synchronized(lock) { accountRepository.myAccount }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Uploads new one-time keys when the portal holds fewer than the threshold (after the first sign-in: none),
     * over the portal's olm_otk_put; blocks, so it runs off the main thread.
     */
    fun publishOneTimeKeys(connection: XMPPConnection?) {
        this.connection = connection
        val push = synchronized(lock) {
            val stock = preferenceService.getInt(KEY_STOCK, 0) + pendingKeys
            if (stock >= OlmPreKeyManager.PREKEY_THRESHOLD) {
                Timber.i("[OLM] %d one-time keys on the portal, no upload needed", stock)
                return
            }
            val account = accountRepository.myAccount
            account.generateOneTimeKeys(TARGET_KEYS - stock)
            // Stored before the upload: keys the portal hands out must be ones the account can still use.
            accountRepository.save(account)
            pendingKeys += TARGET_KEYS - stock
            buildPush(account)
        }
        networkUtils.pushOneTimeKeys(push) {
            Timber.i("[OLM] one-time key upload finished")
            // A refused upload leaves nothing pending, so a later run uploads again.
            synchronized(lock) { pendingKeys = 0 }
        }
    }

    /** The portal took the keys of the upload: they count as published, and waiting peers are told. */
    @Subscribe
    fun onEvent(event: PreKeysUploaded) {
        synchronized(lock) {
            val account = accountRepository.myAccount
            account.markOneTimeKeysAsPublished()
            accountRepository.save(account)
            preferenceService.setInt(KEY_STOCK, preferenceService.getInt(KEY_STOCK, 0) + pendingKeys)
            pendingKeys = 0
        }
        connection?.let { announceKeys(it) }
    }

    /**
     * The text of an OLM body from jid (a bare jid), or null when it is no OLM body or cannot be decrypted.
     * A pre-key message that matches no stored session starts a new inbound one, which uses up one of this
     * device's one-time keys.
     */
    fun decrypt(jid: String, body: String?): String? {
        val message = deserialize(body) ?: return null
        var replenish = false
        val text = synchronized(lock) {
            try {
                var session = sessionRepository.getSessionByJid(jid)
                if (message.mType == OlmMessage.MESSAGE_TYPE_PRE_KEY.toLong()
                    && (session == null || !session.matchesInboundSession(message.mCipherText))) {
                    val inbound = startInboundSession(jid, message)
                    val decrypted = try {
                        inbound.decryptMessage(message)
                    } catch (e: OlmException) {
                        inbound.releaseSession()
                        throw e
                    }
                    keepInboundSession(jid, inbound)
                    replenish = true
                    decrypted
                } else if (session == null) {
                    Timber.w("[OLM] no session with %s to decrypt a message", jid)
                    null
                } else {
                    sessionRepository.decrypt(session, message)
                }
            } catch (e: OlmException) {
                Timber.e("[OLM] could not decrypt a message from %s: %s", jid, e.message)
                null
            }
        }
        if (replenish) {
            val connection = connection
            Thread({ publishOneTimeKeys(connection) }, "olm_otk_put").start()
        }
        return text
    }

    private fun startInboundSession(jid: String, message: OlmMessage): OlmSession {
        val account = accountRepository.myAccount
        val session = OlmSession()
        session.initInboundSession(account, message.mCipherText)
        Timber.i("[OLM] started an inbound session with %s", jid)
        return session
    }

    private fun keepInboundSession(jid: String, session: OlmSession) {
        val account = accountRepository.myAccount
        // The one-time key is used up now; the stored account must not offer it again.
        account.removeOneTimeKeys(session)
        accountRepository.save(account)
        sessionRepository.addSession(jid, session)
        preferenceService.setInt(KEY_STOCK, maxOf(0, preferenceService.getInt(KEY_STOCK, 0) - 1))
    }

    private fun buildPush(account: OlmAccount): OlmPreKeyPush {
        val identityKeys = account.identityKeys()
        val identityKey = identityKeys[OlmAccount.JSON_KEY_IDENTITY_KEY]!!
        val oneTimeKeys = account.oneTimeKeys()[OlmAccount.JSON_KEY_ONE_TIME_KEY].orEmpty().map { (keyId, publicKey) ->
            OlmOneTimeKey(keyId, publicKey, account.signMessage(publicKey))
        }
        return OlmPreKeyPush(
            identityKey,
            identityKeys[OlmAccount.JSON_KEY_FINGER_PRINT_KEY]!!,
            account.signMessage(identityKey),
            oneTimeKeys
        )
    }

    /** Publishes on this user's node (created when missing) that fresh keys are on the portal. */
    private fun announceKeys(connection: XMPPConnection) {
        val myJid = connection.user?.asBareJid()?.toString() ?: return
        val nodeId = "${myJid.replaceFirst("@", "_at_")}@${PortalConfig.getXmppHost()}"
        val node: LeafNode? = preKeyManager.getNodeForId(nodeId, connection) ?: try {
            PubSubManager.getInstanceFor(connection).createNode(nodeId)
        } catch (e: Exception) {
            Timber.e("[OLM] could not create node %s: %s", nodeId, e.toString())
            null
        }
        node?.let { preKeyManager.sendNodeEvent(it) }
    }

    companion object {
        /** Preference: how many of this device's one-time keys the portal is thought to hold. */
        const val KEY_STOCK = "olm_otk_stock"

        /** The stock an upload tops up to; OLM accounts keep at most 100 one-time keys. */
        const val TARGET_KEYS = 100
    }
}

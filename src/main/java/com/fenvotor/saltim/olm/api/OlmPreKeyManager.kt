/*
 * Manages the XMPP PubSub nodes through which contacts announce that they uploaded new pre-keys.
 * subscribeToPubSubNode finds a contact's node, clears this account's old subscriptions and
 * listener, and attaches a listener that, on a qualifying publish, clears the awaiting-key mark,
 * sends pending messages and posts ResendPreKeyRequest. sendNodeEvent publishes to this account's
 * own node to announce an upload.
 */
package com.fenvotor.saltim.olm.api

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import config.PortalConfig
import events.ResendPreKeyRequest
import app.attachments2.MessageRepository
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.pubsub.Item
import org.jivesoftware.smackx.pubsub.LeafNode
import org.jivesoftware.smackx.pubsub.PayloadItem
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener
import payload.PreKeyPushedPayload
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class OlmPreKeyManager (private val messageRepository: MessageRepository) {
    /**
     * Failures are only logged.
     */
    fun deleteMyPubSubNode(connection: XMPPConnection?) {
        val manager = PubSubManager.getInstanceFor(connection)
        try {
            manager.deleteNode(SaltIMApplication.AppHelper.getXmppAddress())
        } catch (e: Exception) {
            Timber.e("Error while deleting my node: $e")
        }
    }

    /**
     * Returns null when the lookup throws or the node is not a LeafNode, since the failed cast is
     * caught too.
     */
    fun getNodeForId(id: String?, connection: XMPPConnection?): LeafNode? {
        val manager = PubSubManager.getInstanceFor(connection)
        try {
            return manager.getNode(id) as LeafNode
        } catch (e: Exception) {
        }
        return null
    }

    val PREKEY_THRESHOLD : Int = 50

    /** The keys-pushed listener of each contact's node; a new subscription replaces the earlier one. */
    private val nodeListeners = HashMap<String, ItemEventListener<Item>>()

    /**
     * Drops only subscriptions whose jid equals this account's XMPP address, one call per
     * subscription id; an error ends the loop and is logged.
     */
    private fun removeNodeSubscriptions(myLeafNode: LeafNode) {
        try {
            val subscriptions = myLeafNode.subscriptions
            Timber.v("Subscriptions: $subscriptions")
            for(subscription in subscriptions) {
                if (subscription.jid.toString() == SaltIMApplication.AppHelper.getXmppAddress()) {
                    Timber.v("Removing subscription")
                    myLeafNode.unsubscribe(SaltIMApplication.AppHelper.getXmppAddress(), subscription.id)
                }
            }
        } catch (e: Exception) {
            Timber.e("Error unsubscribing to node: $e")
        }
    }

    fun subscribeToPubSubNode(id: String, connection: XMPPConnection?): Boolean {
        val idReplaced = id.replaceFirst("@", "_at_")
        val sharedNode = getNodeForId("$idReplaced@${PortalConfig.getXmppHost()}", connection) ?: return false

        // Clearing old subscriptions and the previous listener first leaves one subscription and
        // one listener per contact, so a publish is not handled twice.
        removeNodeSubscriptions(sharedNode)

        nodeListeners.remove(idReplaced)?.let { sharedNode.removeItemEventListener(it) }
        sharedNode.addItemEventListener(ItemEventListener<Item> { itemPublishEvent ->
            val velvatorEnabled = SettingsStore.getBoolean("velvator_enabled", false)
            if (velvatorEnabled) {
                Timber.i("Ignoring keys_pushed event as velvator is enabled")
                return@ItemEventListener
            }

            val items = itemPublishEvent.items

            for(item in items) {
                Timber.v("Received KEYS_PUSHED: Publish item received: " + (item as Item).toXML())
            }

            var proceedToGetOTK = false
            // A delayed event counts only if isAwaitingOtkExpired returns true for the contact and
            // the event's publish time; a live event always counts.
            if (itemPublishEvent.isDelayed) {
                //check here if we're awaiting a re-key and this event is after that was sent
                val lastReKeyAttemptSent = SettingsStore.isAwaitingOtkExpired(idReplaced.replaceFirst("_at_", "@"), itemPublishEvent.publishedDate.time)

                if (lastReKeyAttemptSent) {
                    Timber.v("This event was after our last attempt so trying to send again")
                    proceedToGetOTK = true
                }
            } else {
                proceedToGetOTK = true
            }

            if (proceedToGetOTK) {
                Timber.v("Trying to get OTK for jid (${idReplaced.replaceFirst("_at_", "@")}) again even though message is delayed")
                Timber.v("Got new preKeysPushed event from: %s", itemPublishEvent.nodeId)

                // Unsubscribing after a handled event means later publishes arrive only after
                // subscribeToPubSubNode runs again.
                removeNodeSubscriptions(sharedNode)

                // Clearing the mark lets getOneTimeKeyForJid request a key again instead of
                // queuing.
                SettingsStore.removeAwaitingOtkJid(idReplaced.replaceFirst("_at_", "@"))

                messageRepository.sendPendingMessages("$idReplaced@${PortalConfig.getXmppHost()}")

                EventBus.getDefault().post(ResendPreKeyRequest("$idReplaced@${PortalConfig.getXmppHost()}"))
            }
        }.also { nodeListeners[idReplaced] = it })

        try {
            sharedNode.subscribe(SaltIMApplication.AppHelper.getXmppAddress())
            return true
        } catch (e: Exception) {
            Timber.e("Error subscribing to node: $e")
        }
        return false
    }

    /**
     * Returns false when the node is missing or the unsubscribe throws.
     */
    fun unsubscribeToPubSubNode(id: String, connection: XMPPConnection?): Boolean {
        val idReplaced = id.replaceFirst("@", "_at_")
        val sharedNode = getNodeForId("$idReplaced@${PortalConfig.getXmppHost()}", connection) ?: return false

        try {
            sharedNode.unsubscribe(SaltIMApplication.AppHelper.getXmppAddress())
            return true
        } catch (e: Exception) {
            Timber.e("Error un-subscribing to node: $e")
        }
        return false
    }

    /**
     * Every announcement uses item id 1; returns false only if send throws.
     */
    fun sendNodeEvent(leafNode: LeafNode) : Boolean {
        try {
            Timber.v("[OLM] Sending 'I've pushed pre-keys' message to my node")
            val payloadItem: PayloadItem<PreKeyPushedPayload> = PayloadItem("1", PreKeyPushedPayload())
            leafNode.send(payloadItem)
            return true
        } catch (e: Exception) {
            Timber.e("[OLM] error sending event to node: $e")
        }
        return false
    }

    companion object {
        val PREKEY_THRESHOLD : Int = 50
    }
}

/*
 * Loads a message by packet id, sorts the messages that share its correlation id into read,
 * delivered, sent and queued lists, and posts them as LiveData for a status screen.
 * loadMessageInfo runs loadReceipts on the IO dispatcher. loadReceipts takes the lock, and each
 * path that returns normally ends in publishStatuses, which posts a map of the non-empty lists and
 * then releases the lock. For group messages with multi-pop on, filterKnownContacts shares
 * seenJids across the four categories in read, delivered, sent, queued order, so each contact
 * lands only in the first of those in which it qualifies. readExif is separate and opens an
 * attachment's image through its stored key.
 */
package com.fenvotor.saltim.viewmodels

import androidx.exifinterface.media.ExifInterface
import app.attachments.FileService
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.AttachmentDao
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.messages.StoreHolder
import app.messages.MessageRepository
import app.messaging.MpopService
import com.fenvotor.saltim.db.Message2
import repositories.ContactRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.messages.MessageInfo
import timber.log.Timber
import utils.MessageLayoutUtils
import java.util.Date
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock

class MessageInfoViewModel(
    private val packetRepository: StoreHolder,
    private val receiptRepository: MessageRepository,
    private val mpopService: MpopService,
    private val contactService: ContactRepository) : ViewModel() {

    /**
     * Keys are "Read", "Delivered", "Sent" and "Queued", and a key is present only when its list
     * is non-empty.
     */
    val statusLists = MutableLiveData<HashMap<String, List<MessageInfo>>>()
    val packet      = MutableLiveData<Message2>()
    val receipts    = MutableLiveData<List<Message2>>()

    /**
     * loadReceipts mostly replaces these four lists rather than mutating them, and publishStatuses
     * reads whatever they hold at the moment it is called.
     */
    var sentReceipts:      ArrayList<Message2> = ArrayList()
    var deliveredReceipts: ArrayList<Message2> = ArrayList()
    var readReceipts:      ArrayList<Message2> = ArrayList()
    var queuedReceipts:    ArrayList<Message2> = ArrayList()

    /**
     * Holds the jids of contacts already placed in a list during the current group load. It is
     * cleared at the start of each group load, but the single-chat path leaves it untouched.
     */
    val seenJids = ArrayList<String>()
    val lock     = ReentrantLock()

    suspend fun loadReceipts(packetId: String) {
        // Held until publishStatuses has published the lists it fills.
        lock.lock()
        // When no message matches, all four lists are emptied, so an empty map gets published and
        // the lock is still released.
        val msg = packetRepository.components.findByPacketId(packetId)
        packet.postValue(msg)
        if(msg == null) {
            // No message found so clear out
            readReceipts.clear()
            deliveredReceipts.clear()
            sentReceipts.clear()
            queuedReceipts.clear()
            publishStatuses()
            return
        }
        val receipts = receiptRepository.findMessages((msg.correlation_id))
        this.receipts.postValue(receipts)

        if(null == msg.group_jid) {
            // Single entry into receipt HashMap
            sentReceipts = ArrayList()
            deliveredReceipts = ArrayList()
            readReceipts = ArrayList()
            queuedReceipts = ArrayList()
            if(mpopService.isMPopEnabled()) {
                // Multi-pop receipt collecting
                var vdelivered: Date? = null
                var vread:      Date? = null
                // Sent and queued end up with the last receipt in list order that has the field
                // set, while delivered and read keep the earliest time. For example, delivered
                // times 10:05, 10:02 and 10:07 leave the 10:02 receipt. The loop variable shadows
                // the outer msg.
                for(msg in receipts) {
                    if (null != msg.sent_time) {
                        sentReceipts = arrayListOf(msg)
                    }
                    if (null != msg.delivered_time) {
                        // The strict comparison means a later receipt with an equal time does not
                        // replace the earlier one.
                        if (null == vdelivered || msg.delivered_time!! < vdelivered) {
                            vdelivered = msg.delivered_time
                            deliveredReceipts = arrayListOf(msg)
                        }
                    }
                    if (null != msg.read_time) {
                        if (null == vread || msg.read_time!! < vread) {
                            vread = msg.read_time
                            readReceipts = arrayListOf(msg)
                        }
                    }

                    // Set if it has a time
                    if (null != msg.created_time) {
                        queuedReceipts = arrayListOf(msg)
                    }
                }
            } else {
                // Sent for a single send
                if (null != msg.sent_time) {
                    sentReceipts = arrayListOf(msg)
                }

                // Delivered for single send
                if (null != msg.delivered_time) {
                    deliveredReceipts = arrayListOf(msg)
                }

                // Read for single send
                if (null != msg.read_time) {
                    readReceipts = arrayListOf(msg)
                }

                // Set if it has a time
                if (null != msg.created_time) {
                    queuedReceipts = arrayListOf(msg)
                }
            }
            publishStatuses()
        }
        else {
            // Group chat so filter them into their receipts and add them as they are.
            val mainReceipts = receiptRepository.findMessages((msg.correlation_id))

            seenJids.clear()
            Timber.i("blah $seenJids")
            // Read receipts
            val readRec = arrayListOf<Message2>()
            // Read means read_time is set and either sent_time or delivered_time is set. A receipt
            // with delivered_time set but neither sent_time nor read_time matches none of the four
            // loops.
            for(r in mainReceipts) {
                if(null != r.sent_time || null != r.delivered_time) {
                    if (null != r.read_time) {
                        readRec += r
                    }
                }
            }
            val readList = ArrayList(readRec)
            // Read is filtered first, so a contact already read is skipped when the later
            // delivered, sent and queued lists are filtered.
            readReceipts = if(mpopService.isMPopEnabled())
                    filterKnownContacts(readList)
                else
                    readList

            // Delivered receipts (and not read)
            val delRec = arrayListOf<Message2>()
            // Delivered requires sent_time and delivered_time but no read_time, so it never
            // overlaps the read list.
            for(r in mainReceipts) {
                if(null != r.sent_time) {
                    if (null != r.delivered_time) {
                        if (null == r.read_time) {
                            delRec += r
                        }
                    }
                }
            }
            val deliveredList = ArrayList(delRec)
            deliveredReceipts = if(mpopService.isMPopEnabled())
                    filterKnownContacts(deliveredList)
                else
                    deliveredList

            // Sent receipts (and not delivered/read)
            val sentRec = arrayListOf<Message2>()
            for(r in mainReceipts) {
                if(null != r.sent_time) {
                    if (null == r.delivered_time) {
                        if (null == r.read_time) {
                            sentRec += r
                        }
                    }
                }
            }
            val sentList = ArrayList(sentRec)
            sentReceipts = if(mpopService.isMPopEnabled()) filterKnownContacts(sentList)
                else sentList

            // Queued receipts
            val queuedRec = arrayListOf<Message2>()
            // Queued means none of sent, delivered or read times is set, regardless of
            // created_time.
            for(r in mainReceipts) {
                if(null == r.sent_time) {
                    if(null == r.delivered_time) {
                        if (null == r.read_time) {
                            queuedRec += r
                        }
                    }
                }
            }
            val queuedList = ArrayList(queuedRec)
            queuedReceipts = if(mpopService.isMPopEnabled()) filterKnownContacts(queuedList)
                else queuedList

            publishStatuses()
        }
    }

    /**
     * This must run once per lock() taken in loadReceipts. ReentrantLock.unlock from a thread that
     * does not hold the lock throws IllegalMonitorStateException.
     */
    fun publishStatuses() {
        // Publish the livedata
        val statusLists = HashMap<String, List<MessageInfo>>()
        if(readReceipts.isNotEmpty())
            statusLists["Read"] = readReceipts.map {
                MessageLayoutUtils.toMessageInfo(it)
            }
        if(deliveredReceipts.isNotEmpty())
            statusLists["Delivered"] = deliveredReceipts.map {
                MessageLayoutUtils.toMessageInfo(it)
            }
        if(sentReceipts.isNotEmpty())
            statusLists["Sent"] = sentReceipts.map {
                MessageLayoutUtils.toMessageInfo(it)
            }
        if(queuedReceipts.isNotEmpty())
            statusLists["Queued"] = queuedReceipts.map {
                MessageLayoutUtils.toMessageInfo(it)
            }

        // Update livedata
        this.statusLists.postValue(statusLists)

        // We're done publishing so unlock
        lock.unlock()
    }

    /**
     * Excludes unknown contacts from the list and removes duplicates. Needs to be updated
     * as we filter out multiple contacts so we need to keep track of it.
     * @param rec The source receipts
     */
    fun filterKnownContacts(rec: ArrayList<Message2>): ArrayList<Message2> {
        // Keeps the first receipt per known contact in list order and drops receipts whose
        // related_jid resolves to no contact. Each kept jid is added to seenJids, so given
        // receipts from A, B, A where B is unknown, only the first A survives, and A is then
        // excluded from later categories.
        val filteredList = ArrayList<Message2>()
        for(vrec in rec) {
            val c = contactService.getContact(vrec.related_jid)
            if(c != null) {
                // Check if we've already seen this contact
                if (!seenJids.contains(c.jid)) {
                    // Post and add it to seen list
                    filteredList.add(vrec)
                    seenJids.add(c.jid)
                }
            }
        }
        return filteredList
    }

    /**
     * The Exif data of the picture stored at localPath. The file is kept encrypted, so it is read
     * through the key of its attachment; without one nothing can be read from it.
     */
    fun readExif(localPath: String): ExifInterface {
        // Takes the key of the first attachment row whose local path equals localPath. If no
        // stream can be opened, the Exif data is read directly from the path instead.
        val key = AppDatabase.getAttachmentDao().queryBuilder()
            .where(AttachmentDao.Properties.Local_path.eq(localPath)).list().firstOrNull()?.key
        return FileService.openEncryptedStream(localPath, key)?.use { ExifInterface(it) } ?: ExifInterface(localPath)
    }

    fun loadMessageInfo(packetId: String) {
        // viewModelScope cancels the load when the ViewModel is cleared, and the IO dispatcher
        // keeps the database lookups off the main thread.
        viewModelScope
            .launch(Dispatchers.IO) {
                loadReceipts(packetId)
            }
    }

}

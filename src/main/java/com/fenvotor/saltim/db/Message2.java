/*
 * Maps one chat message to a row of the MESSAGE table as a greenDAO active entity. The full
 * constructor fills every column; __setDaoSession then attaches the entity, which lets delete,
 * refresh and update write through the DAO and lets getAttachment load the linked Attachment. The
 * attachment is cached together with the attachment_id it was loaded for, so it is loaded again
 * only when that id changes. The custom methods derive a message's state from nullable columns:
 * group_jid decides group versus one-to-one, and sent_time and read_time decide sent and read.
 */
package com.fenvotor.saltim.db;

import java.util.Objects;
import java.util.UUID;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * A chat message. One-to-one messages have no group_jid; an outgoing group message is stored once
 * per recipient (related_jid), the rows sharing its correlation_id.
 */
@Entity(active = true, nameInDb = "MESSAGE")
public class Message2 {

    /**
     * Null on a new message so that insertion assigns the next autoincremented key; refresh and
     * update find the row by this value.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Indexed so a message can be found by its stanza id; getNewPacketId supplies a fresh value
     * for messages about to be sent.
     */
    @Index
    private String packet_id;
    private String original_packet_id;
    /**
     * Indexed because the per-recipient rows of one outgoing group message are fetched together by
     * this shared value.
     */
    @Index
    private String correlation_id;
    private String threadId;
    private String body;
    /**
     * Indexed: for an outgoing group message each stored copy names its own recipient here.
     */
    @Index
    private String related_jid;
    private String handle;
    /**
     * Null marks a one-to-one message; isGroupMessage and isP2PMessage read nothing but this
     * field.
     */
    @Index
    private String group_jid;
    /**
     * Primitive, so it is never null and a message built with the no-argument constructor counts
     * as incoming until this is set.
     */
    private boolean outgoing;
    private boolean group_event;
    private boolean forwarded;
    private boolean forwardedBroadcastMessage;
    private boolean critical;
    private boolean edited;
    /**
     * Nullable; hasBurnDelay treats null, zero and negative values alike, so 30 burns and 0 or -5
     * never do.
     */
    private Integer burn_delay;
    private java.util.Date burn_time;
    /**
     * The time columns are all nullable; a null sent_time or read_time is what makes isSent or
     * isRead false.
     */
    private java.util.Date created_time;
    private java.util.Date composed_time;
    private java.util.Date sent_time;
    private java.util.Date delivered_time;
    private java.util.Date read_time;
    private java.util.Date encoding_time;
    private java.util.Date editedTime;
    private java.util.Date latestEditSentTime;
    /**
     * Foreign key of the Attachment row. Setting it directly leaves the cached attachment stale
     * until getAttachment sees that it differs from attachment__resolvedKey and loads again.
     */
    private Long attachment_id;

    /**
     * Cached target of attachment_id; valid only while attachment__resolvedKey equals
     * attachment_id.
     */
    @ToOne(joinProperty = "attachment_id")
    private Attachment attachment;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageDao myDao;

    /**
     * The attachment_id that the cached attachment was loaded for; null means nothing counts as
     * loaded.
     */
    private transient Long attachment__resolvedKey;

    /**
     * Takes every column in declaration order, from id through attachment_id; the relation cache
     * and session start empty.
     */
    public Message2(Long id, String packet_id, String original_packet_id, String correlation_id, String threadId, String body, String related_jid, String handle, String group_jid, boolean outgoing, boolean group_event, boolean forwarded, boolean forwardedBroadcastMessage, boolean critical, boolean edited, Integer burn_delay, java.util.Date burn_time, java.util.Date created_time, java.util.Date composed_time, java.util.Date sent_time, java.util.Date delivered_time, java.util.Date read_time, java.util.Date encoding_time, java.util.Date editedTime, java.util.Date latestEditSentTime, Long attachment_id) {
        this.id = id;
        this.packet_id = packet_id;
        this.original_packet_id = original_packet_id;
        this.correlation_id = correlation_id;
        this.threadId = threadId;
        this.body = body;
        this.related_jid = related_jid;
        this.handle = handle;
        this.group_jid = group_jid;
        this.outgoing = outgoing;
        this.group_event = group_event;
        this.forwarded = forwarded;
        this.forwardedBroadcastMessage = forwardedBroadcastMessage;
        this.critical = critical;
        this.edited = edited;
        this.burn_delay = burn_delay;
        this.burn_time = burn_time;
        this.created_time = created_time;
        this.composed_time = composed_time;
        this.sent_time = sent_time;
        this.delivered_time = delivered_time;
        this.read_time = read_time;
        this.encoding_time = encoding_time;
        this.editedTime = editedTime;
        this.latestEditSentTime = latestEditSentTime;
        this.attachment_id = attachment_id;
    }

    /**
     * Leaves every reference field null and every flag false, as for a message not yet inserted.
     */
    public Message2() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPacket_id() {
        return this.packet_id;
    }

    public void setPacket_id(String packet_id) {
        this.packet_id = packet_id;
    }

    public String getOriginal_packet_id() {
        return this.original_packet_id;
    }

    public void setOriginal_packet_id(String original_packet_id) {
        this.original_packet_id = original_packet_id;
    }

    public String getCorrelation_id() {
        return this.correlation_id;
    }

    public void setCorrelation_id(String correlation_id) {
        this.correlation_id = correlation_id;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getRelated_jid() {
        return this.related_jid;
    }

    public void setRelated_jid(String related_jid) {
        this.related_jid = related_jid;
    }

    public String getHandle() {
        return this.handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getGroup_jid() {
        return this.group_jid;
    }

    public void setGroup_jid(String group_jid) {
        this.group_jid = group_jid;
    }

    public boolean getOutgoing() {
        return this.outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean getGroup_event() {
        return this.group_event;
    }

    public void setGroup_event(boolean group_event) {
        this.group_event = group_event;
    }

    public boolean getForwarded() {
        return this.forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public boolean isForwardedBroadcastMessage() {
        return this.forwardedBroadcastMessage;
    }

    public void setForwardedBroadcastMessage(boolean forwardedBroadcastMessage) {
        this.forwardedBroadcastMessage = forwardedBroadcastMessage;
    }

    public boolean getCritical() {
        return this.critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean getEdited() {
        return this.edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public Integer getBurn_delay() {
        return this.burn_delay;
    }

    public void setBurn_delay(Integer burn_delay) {
        this.burn_delay = burn_delay;
    }

    public java.util.Date getBurn_time() {
        return this.burn_time;
    }

    public void setBurn_time(java.util.Date burn_time) {
        this.burn_time = burn_time;
    }

    public java.util.Date getCreated_time() {
        return this.created_time;
    }

    public void setCreated_time(java.util.Date created_time) {
        this.created_time = created_time;
    }

    public java.util.Date getComposed_time() {
        return this.composed_time;
    }

    public void setComposed_time(java.util.Date composed_time) {
        this.composed_time = composed_time;
    }

    public java.util.Date getSent_time() {
        return this.sent_time;
    }

    public void setSent_time(java.util.Date sent_time) {
        this.sent_time = sent_time;
    }

    public java.util.Date getDelivered_time() {
        return this.delivered_time;
    }

    public void setDelivered_time(java.util.Date delivered_time) {
        this.delivered_time = delivered_time;
    }

    public java.util.Date getRead_time() {
        return this.read_time;
    }

    public void setRead_time(java.util.Date read_time) {
        this.read_time = read_time;
    }

    public java.util.Date getEncoding_time() {
        return this.encoding_time;
    }

    public void setEncoding_time(java.util.Date encoding_time) {
        this.encoding_time = encoding_time;
    }

    public java.util.Date getEditedTime() {
        return this.editedTime;
    }

    public void setEditedTime(java.util.Date editedTime) {
        this.editedTime = editedTime;
    }

    public java.util.Date getLatestEditSentTime() {
        return this.latestEditSentTime;
    }

    public void setLatestEditSentTime(java.util.Date latestEditSentTime) {
        this.latestEditSentTime = latestEditSentTime;
    }

    public Long getAttachment_id() {
        return this.attachment_id;
    }

    public void setAttachment_id(Long attachment_id) {
        this.attachment_id = attachment_id;
    }

    /** To-one relationship, resolved on first access. */
    public Attachment getAttachment() {
        // The key is read once so that the check, the load and the cached key all use the same
        // value.
        Long __key = this.attachment_id;
        // Loads when nothing is cached or the key changed, e.g. cached for 5 while attachment_id
        // is now 7. Since a null resolved key never matches, a message without an attachment takes
        // this branch on every call.
        if (attachment__resolvedKey == null || !attachment__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // A detached message throws here whenever a load is needed, even when attachment_id is
            // null.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttachmentDao targetDao = daoSession.getAttachmentDao();
            // The load runs outside the lock; the lock below only makes the attachment and its key
            // change together.
            Attachment attachmentNew = targetDao.load(__key);
            synchronized (this) {
                attachment = attachmentNew;
                attachment__resolvedKey = __key;
            }
        }
        // Null when no Attachment row has the key.
        return attachment;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setAttachment(Attachment attachment) {
        // Sets the object, its id and the resolved key together, so the next getAttachment returns
        // this object without a load.
        synchronized (this) {
            this.attachment = attachment;
            // Null clears the foreign key. An attachment whose id is still null also leaves the
            // key null, so it is not kept as resolved and the next getAttachment goes back to the
            // DAO.
            attachment_id = attachment == null ? null : attachment.getId();
            attachment__resolvedKey = attachment_id;
        }
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only through __setDaoSession, so a message that was only constructed throws
        // here instead of writing.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this object's fields with the stored row that has the same id.
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes every column to the row with this id; attachment_id is written, not the cached
        // attachment.
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Attaches the session and the DAO in one step, and passing null detaches both, after
        // which getAttachment, delete, refresh and update throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    /**
     * Set while the group conversation shows this incoming message as an unread mention of the
     * user; not stored.
     */
    public transient boolean unreadMention;

    /** A new stanza id for a message about to be sent. */
    public static String getNewPacketId() {
        // Each call returns a new random UUID in its standard 36-character text form, so two
        // messages do not share a packet id in practice.
        return UUID.randomUUID().toString();
    }

    /** A reply carries the correlation id of the message it answers. */
    public boolean hasThreadId() {
        // An empty thread id counts as no thread, the same as null.
        return threadId != null && !threadId.isEmpty();
    }

    public boolean isGroupMessage() {
        // Any non-null group_jid, even an empty one, makes this a group message.
        return group_jid != null;
    }

    /**
     * Always the exact opposite of isGroupMessage.
     */
    public boolean isP2PMessage() {
        return group_jid == null;
    }

    public boolean isIncoming() {
        return !outgoing;
    }

    /**
     * Depends only on read_time; delivered_time plays no part.
     */
    public boolean isRead() {
        return read_time != null;
    }

    /**
     * Depends only on sent_time, so a message with only delivered_time set is not sent here.
     */
    public boolean isSent() {
        return sent_time != null;
    }

    /** A burn delay of zero or less (or none) means the message never burns. */
    public boolean hasBurnDelay() {
        // The null check comes first so the comparison never unboxes a null burn_delay.
        return burn_delay != null && burn_delay > 0;
    }

    /** Same row and nothing shown for it changed. */
    public boolean areTheSame(Message2 other) {
        // Compares the id, body, edited flag, attachment_id and four times; Objects.equals treats
        // two nulls as equal, Dates compare by millisecond, and any other field such as packet_id
        // or critical may differ without changing the result. A null other gives false.
        return other != null
                && Objects.equals(id, other.id)
                && Objects.equals(body, other.body)
                && edited == other.edited
                && Objects.equals(attachment_id, other.attachment_id)
                && Objects.equals(sent_time, other.sent_time)
                && Objects.equals(delivered_time, other.delivered_time)
                && Objects.equals(read_time, other.read_time)
                && Objects.equals(burn_time, other.burn_time);
    }
    // KEEP METHODS END

}

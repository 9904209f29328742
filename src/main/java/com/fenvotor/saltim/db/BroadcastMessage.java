/*
 * A greenDAO active entity for one broadcast post, mapped column by column onto the
 * BROADCAST_MESSAGE table, with packetId and groupJid indexed. The instance-level delete, refresh
 * and update calls go through the DAO that __setDaoSession attaches, so they throw a DaoException
 * on any object that was built by hand and never attached. The custom methods work out alert
 * status from severity, join headline and description into one body text, and base equality on the
 * stored id.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * A post in a broadcast channel.
 */
@Entity(active = true, nameInDb = "BROADCAST_MESSAGE")
public class BroadcastMessage {

    /**
     * Null until the row is inserted; equals and hashCode depend on it, so an instance held in a
     * hashed collection across its insert changes its hash.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Indexed so that lookups of a post by its packet id do not scan the whole table.
     */
    @Index
    private String packetId;
    private String correlationId;
    /**
     * Indexed because posts are read per channel.
     */
    @Index
    private String groupJid;
    private String headline;
    private String description;
    private String sender;
    private String sender_name;
    /**
     * Null or any value of zero or below means a plain post; see isAlert.
     */
    private Integer severity;
    private String state;
    private String type;
    /**
     * Primitive, so unlike the other columns it is never null and defaults to false.
     */
    private boolean outgoing;
    private java.util.Date createdAt;
    private java.util.Date sentAt;
    private java.util.Date readAt;
    /**
     * Row id of the Attachment sent with the post, or null when there is none.
     */
    private Long attachment_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BroadcastMessageDao myDao;

    /**
     * Takes every column in declaration order; swapping two adjacent String arguments still
     * compiles, so keep this order in step with the fields.
     */
    public BroadcastMessage(Long id, String packetId, String correlationId, String groupJid, String headline, String description, String sender, String sender_name, Integer severity, String state, String type, boolean outgoing, java.util.Date createdAt, java.util.Date sentAt, java.util.Date readAt, Long attachment_id) {
        this.id = id;
        this.packetId = packetId;
        this.correlationId = correlationId;
        this.groupJid = groupJid;
        this.headline = headline;
        this.description = description;
        this.sender = sender;
        this.sender_name = sender_name;
        this.severity = severity;
        this.state = state;
        this.type = type;
        this.outgoing = outgoing;
        this.createdAt = createdAt;
        this.sentAt = sentAt;
        this.readAt = readAt;
        this.attachment_id = attachment_id;
    }

    public BroadcastMessage() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPacketId() {
        return this.packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getGroupJid() {
        return this.groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getHeadline() {
        return this.headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSender() {
        return this.sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender_name() {
        return this.sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public Integer getSeverity() {
        return this.severity;
    }

    public void setSeverity(Integer severity) {
        this.severity = severity;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getOutgoing() {
        return this.outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public java.util.Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public java.util.Date getSentAt() {
        return this.sentAt;
    }

    public void setSentAt(java.util.Date sentAt) {
        this.sentAt = sentAt;
    }

    public java.util.Date getReadAt() {
        return this.readAt;
    }

    public void setReadAt(java.util.Date readAt) {
        this.readAt = readAt;
    }

    public Long getAttachment_id() {
        return this.attachment_id;
    }

    public void setAttachment_id(Long attachment_id) {
        this.attachment_id = attachment_id;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Reached when __setDaoSession was never called or was given null.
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
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, and delete, refresh and update then throw.
        myDao = daoSession != null ? daoSession.getBroadcastMessageDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    /** A post with a severity (1 or 2) is an alert. */
    public boolean isAlert() {
        // Checking for null first avoids an unboxing NullPointerException: severity 2 gives true,
        // while 0 and null give false.
        return severity != null && severity > 0;
    }

    public boolean hasAttachment() {
        return attachment_id != null;
    }

    /** One stored post, however often it is loaded: equal by id. */
    @Override
    public boolean equals(Object o) {
        // Two loaded copies of row 7 are equal; two unsaved posts with null ids are equal only
        // when they are the same object.
        return this == o || o instanceof BroadcastMessage && id != null && id.equals(((BroadcastMessage) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because unsaved posts equal
        // only themselves.
        return id == null ? 0 : id.hashCode();
    }

    /** Headline and description as one text, separated by a blank line. */
    public String getTitlesAsBody() {
        // With headline "Storm" and description "Stay in" the result is "Storm\n\nStay in";
        // headline "Storm" with an empty description gives "Storm"; an empty headline with a null
        // description gives "".
        if (headline == null || headline.isEmpty()) {
            return description == null ? "" : description;
        }
        return description == null || description.isEmpty() ? headline : headline + "\n\n" + description;
    }
    // KEEP METHODS END

}

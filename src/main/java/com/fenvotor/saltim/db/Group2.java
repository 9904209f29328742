/*
 * Stores a group chat or broadcast channel in the GROUP table as an active greenDAO entity, with
 * members linked as GroupMember rows through their group_id. The session set by __setDaoSession
 * drives the persistence calls, the lazy loading in getMembers, and markRead, which marks the
 * group's incoming messages read. Fields tagged @Expose are the ones Gson handles when it is set
 * to require that annotation. members is among them, but Gson reads the field directly, so it
 * holds only members already loaded through getMembers.
 */
package com.fenvotor.saltim.db;

import java.util.Date;
import java.util.List;
import com.google.gson.annotations.Expose;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.Unique;

/**
 * A group chat or broadcast channel.
 */
@Entity(active = true, nameInDb = "GROUP")
public class Group2 {

    @Id(autoincrement = true)
    private Long id;
    /**
     * Unique, so there is at most one row per group jid; markRead matches messages by this value.
     */
    @Unique
    @Expose
    private String jid;
    @Expose
    private String name;
    @Expose
    private String image;
    @Expose
    private String creatorJid;
    @Expose
    private String creatorAlias;
    /**
     * A boxed Boolean, like joined, disbanded and removed, so it can also be null when no value
     * was stored, unlike the primitive flags that default to false.
     */
    @Expose
    private Boolean admin;
    private Boolean joined;
    private Boolean disbanded;
    private Boolean removed;
    private boolean muted;
    @Expose
    private boolean broadcast;
    @Expose
    private boolean has_forward_permission;
    private java.util.Date created_at;
    private java.util.Date updated_at;
    /** Marked unread by hand (a swipe on the conversations list). */
    private boolean unread;

    /**
     * Filled by getMembers with the GroupMember rows whose group_id equals this id; null means the
     * list is not loaded yet.
     */
    @ToMany(referencedJoinProperty = "group_id")
    @Expose
    private List<GroupMember> members;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupDao myDao;

    /**
     * members and unread are not parameters, so members starts unloaded and unread starts false.
     */
    public Group2(Long id, String jid, String name, String image, String creatorJid, String creatorAlias, Boolean admin, Boolean joined, Boolean disbanded, Boolean removed, boolean muted, boolean broadcast, boolean has_forward_permission, java.util.Date created_at, java.util.Date updated_at) {
        this.id = id;
        this.jid = jid;
        this.name = name;
        this.image = image;
        this.creatorJid = creatorJid;
        this.creatorAlias = creatorAlias;
        this.admin = admin;
        this.joined = joined;
        this.disbanded = disbanded;
        this.removed = removed;
        this.muted = muted;
        this.broadcast = broadcast;
        this.has_forward_permission = has_forward_permission;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    public Group2() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJid() {
        return this.jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCreatorJid() {
        return this.creatorJid;
    }

    public void setCreatorJid(String creatorJid) {
        this.creatorJid = creatorJid;
    }

    public String getCreatorAlias() {
        return this.creatorAlias;
    }

    public void setCreatorAlias(String creatorAlias) {
        this.creatorAlias = creatorAlias;
    }

    public Boolean getAdmin() {
        return this.admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getJoined() {
        return this.joined;
    }

    public void setJoined(Boolean joined) {
        this.joined = joined;
    }

    public Boolean getDisbanded() {
        return this.disbanded;
    }

    public void setDisbanded(Boolean disbanded) {
        this.disbanded = disbanded;
    }

    public Boolean getRemoved() {
        return this.removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
    }

    public boolean getMuted() {
        return this.muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean getBroadcast() {
        return this.broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean getHas_forward_permission() {
        return this.has_forward_permission;
    }

    public void setHas_forward_permission(boolean has_forward_permission) {
        this.has_forward_permission = has_forward_permission;
    }

    public java.util.Date getCreated_at() {
        return this.created_at;
    }

    public void setCreated_at(java.util.Date created_at) {
        this.created_at = created_at;
    }

    public java.util.Date getUpdated_at() {
        return this.updated_at;
    }

    public void setUpdated_at(java.util.Date updated_at) {
        this.updated_at = updated_at;
    }

    public boolean getUnread() {
        return this.unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GroupMember> getMembers() {
        // Loads only when nothing is cached. The query runs outside the lock, so two threads may
        // both query, and the re-check inside the lock keeps whichever list was stored first.
        if (members == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupMemberDao targetDao = daoSession.getGroupMemberDao();
            // After this, changes to GroupMember rows are not seen until resetMembers clears the
            // cache.
            List<GroupMember> membersNew = targetDao._queryGroup2_Members(id);
            synchronized (this) {
                if (members == null) {
                    members = membersNew;
                }
            }
        }
        return members;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMembers() {
        members = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Same detached-entity guard as refresh and update: without a session there is no DAO to
        // call.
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
        // A null session detaches the entity: myDao and daoSession become null, so the persistence
        // calls, getMembers on an unloaded list, and markRead throw.
        myDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    public boolean isDefaultImage() {
        // A null image and an empty image both count as the default picture.
        return image == null || image.isEmpty();
    }

    /** Marks every unread incoming message of this group read now. */
    public void markRead() {
        // Needs a session like the persistence calls, so a group built with new and never loaded
        // or inserted throws here.
        final DaoSession daoSession = this.daoSession;
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        MessageDao messageDao = daoSession.getMessageDao();
        // Matches on the group jid together with the incoming and unread conditions. Unlike
        // Contact.markRead it needs no jid list, because each message carries the group jid.
        List<Message2> unread = messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.eq(jid),
                        MessageDao.Properties.Outgoing.eq(false),
                        MessageDao.Properties.Read_time.isNull())
                .list();
        // One timestamp is shared by the whole batch; updateInTx then writes every changed message
        // in one transaction.
        Date now = new Date();
        for (Message2 message : unread) {
            message.setRead_time(now);
        }
        messageDao.updateInTx(unread);
    }
    // KEEP METHODS END

}

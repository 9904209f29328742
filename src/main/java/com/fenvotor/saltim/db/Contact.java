/*
 * Stores a roster person in the CONTACT table as an active greenDAO entity, with the device jids
 * and the capabilities each kept as a list in one String column. getFriendlyName and allJids work
 * on the fields alone. markRead needs the session that __setDaoSession sets. findByAnyJid takes
 * its DAO from the caller, and getSenderName takes its DAOs from AppDatabase, builds on
 * findByAnyJid and getFriendlyName, and falls back to group membership rows.
 */
package com.fenvotor.saltim.db;

import android.content.Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Unique;
import org.json.JSONObject;

/**
 * A person from the roster: the main jid and the jids of the person's devices.
 */
@Entity(active = true, nameInDb = "CONTACT")
public class Contact {

    @Id(autoincrement = true)
    private Long id;
    /**
     * Unique, so no two rows can share a primary jid; the device jids in jids carry no such
     * constraint.
     */
    @Unique
    private String jid;
    private String name;
    private String image;
    private String contact_point;
    /**
     * Device jids in stored order; the list may be null, and allJids and findByAnyJid both handle
     * that.
     */
    @Convert(converter = StringListConverter.class, columnType = String.class)
    private List<String> jids;
    /**
     * Capability names as plain strings, compared with the CAPABILITY_ constants below by exact
     * equality; a null list means no capability at all.
     */
    @Convert(converter = StringListConverter.class, columnType = String.class)
    private List<String> capabilities;
    private boolean favourite;
    private boolean hidden;
    private boolean service;
    private boolean muteChat;
    /** Marked unread by hand (a swipe on the conversations list). */
    private boolean unread;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactDao myDao;

    /**
     * unread is not among the parameters, so an object built here keeps the default false for it.
     */
    public Contact(Long id, String jid, String name, String image, String contact_point, List<String> jids, List<String> capabilities, boolean favourite, boolean hidden, boolean service, boolean muteChat) {
        this.id = id;
        this.jid = jid;
        this.name = name;
        this.image = image;
        this.contact_point = contact_point;
        this.jids = jids;
        this.capabilities = capabilities;
        this.favourite = favourite;
        this.hidden = hidden;
        this.service = service;
        this.muteChat = muteChat;
    }

    public Contact() {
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

    public String getContact_point() {
        return this.contact_point;
    }

    public void setContact_point(String contact_point) {
        this.contact_point = contact_point;
    }

    public List<String> getJids() {
        return this.jids;
    }

    public void setJids(List<String> jids) {
        this.jids = jids;
    }

    public List<String> getCapabilities() {
        return this.capabilities;
    }

    public void setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
    }

    public boolean getFavourite() {
        return this.favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean getHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getService() {
        return this.service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public boolean getMuteChat() {
        return this.muteChat;
    }

    public void setMuteChat(boolean muteChat) {
        this.muteChat = muteChat;
    }

    public boolean getUnread() {
        return this.unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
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
        // calls and markRead throw DaoException.
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    public static final String CAPABILITY_MESSAGES = "messages";
    public static final String CAPABILITY_CALLS = "calls";
    public static final String CAPABILITY_CONFERENCE_CALLS = "conference_calls";

    /** The name to show: the stored name, else the local part of the jid. */
    public String getFriendlyName() {
        // An empty name counts as absent. For example, name "" with jid "anna@host" gives "anna",
        // and a jid with no '@', such as "host", is returned whole.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /**
     * Null-safe like the two checks below: a contact with no capability list reports false instead
     * of failing.
     */
    public boolean hasMessagesCapability() {
        return capabilities != null && capabilities.contains(CAPABILITY_MESSAGES);
    }

    public boolean hasCallsCapability() {
        return capabilities != null && capabilities.contains(CAPABILITY_CALLS);
    }

    public boolean hasConferenceCallsCapability() {
        return capabilities != null && capabilities.contains(CAPABILITY_CONFERENCE_CALLS);
    }

    /** The contact's own jid followed by its device jids, without repeats. */
    public List<String> allJids() {
        // Example: jid "a@x" with jids ["a@x/p", null, "a@x", "a@x/p"] gives ["a@x", "a@x/p"]. The
        // primary jid comes first, nulls are skipped and repeats are dropped, so the order of
        // first appearance is kept.
        List<String> all = new ArrayList<>();
        if (jid != null) {
            all.add(jid);
        }
        if (jids != null) {
            for (String deviceJid : jids) {
                if (deviceJid != null && !all.contains(deviceJid)) {
                    all.add(deviceJid);
                }
            }
        }
        return all;
    }

    /** Marks every unread incoming one-to-one message from this contact's jids read now. */
    public void markRead() {
        final DaoSession daoSession = this.daoSession;
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        List<String> all = allJids();
        // With no jids, the IN clauses would have no values, so the query is skipped and nothing
        // changes.
        if (all.isEmpty()) {
            return;
        }
        MessageDao messageDao = daoSession.getMessageDao();
        // Selects messages whose Related_jid or Handle is one of the contact's jids and that have
        // no group jid, are not outgoing and have no read time yet. Group traffic and the user's
        // own messages are left alone.
        List<Message2> unread = messageDao.queryBuilder()
                .whereOr(MessageDao.Properties.Related_jid.in(all), MessageDao.Properties.Handle.in(all))
                .where(MessageDao.Properties.Group_jid.isNull(),
                        MessageDao.Properties.Outgoing.eq(false),
                        MessageDao.Properties.Read_time.isNull())
                .list();
        // One timestamp serves the whole batch, so every message marked in this call gets the same
        // read time; updateInTx then writes them in one transaction.
        Date now = new Date();
        for (Message2 message : unread) {
            message.setRead_time(now);
        }
        messageDao.updateInTx(unread);
    }

    /** The stored contact whose jid, or one of whose device jids, is the given jid. */
    public static Contact findByAnyJid(ContactDao contactDao, String jid) {
        if (jid == null) {
            return null;
        }
        // An exact match on the unique primary jid is tried first; limit(1) with unique() yields
        // at most one row, or null.
        Contact contact = contactDao.queryBuilder().where(ContactDao.Properties.Jid.eq(jid)).limit(1).unique();
        if (contact != null) {
            return contact;
        }
        // As a fallback, a LIKE on the stored jids column text with the quoted jid narrows the
        // candidates. Each candidate's decoded list is then checked for an exact entry, which
        // drops rows the pattern matched only by substring or wildcard, and the first match in
        // result order is returned.
        for (Contact candidate : contactDao.queryBuilder()
                .where(ContactDao.Properties.Jids.like("%" + JSONObject.quote(jid) + "%")).list()) {
            if (candidate.getJids() != null && candidate.getJids().contains(jid)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Name of the sender of a message: the contact's name, else the nickname the sender has in the
     * group, else the local part of the jid.
     */
    public static String getSenderName(Context context, Group2 group, String jid) {
        // A null jid gives an empty name without touching the database.
        if (jid == null) {
            return "";
        }
        // Looks up through the shared AppDatabase DAO rather than an entity's session, so this
        // static helper needs no Contact instance.
        Contact contact = findByAnyJid(AppDatabase.getContactDao(), jid);
        if (contact != null) {
            return contact.getFriendlyName();
        }
        // A member row is looked up only when a group with a jid is given. It must match both the
        // group jid and the sender jid, and its display name is the nickname, else the jid.
        if (group != null && group.getJid() != null) {
            GroupMember member = AppDatabase.getGroupMemberDao().queryBuilder()
                    .where(GroupMemberDao.Properties.Group_jid.eq(group.getJid()),
                            GroupMemberDao.Properties.Jid.eq(jid))
                    .limit(1)
                    .unique();
            if (member != null) {
                return member.getDisplayName();
            }
        }
        // Last resort, same rule as getFriendlyName: the part before '@', or the whole jid when it
        // has none.
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }
    // KEEP METHODS END

}

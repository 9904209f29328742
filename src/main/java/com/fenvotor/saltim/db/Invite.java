package com.fenvotor.saltim.db;

import java.util.List;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * An invite sent to, or received from, a contact point (phone number or address).
 */
@Entity(active = true, nameInDb = "INVITES")
public class Invite {

    @Id(autoincrement = true)
    private Long id;
    @Index
    private String contact_point;
    private String original_contact_point;
    private String alias;
    private Integer invite_type;
    private Boolean incoming;
    private Boolean verified;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient InvitesDao myDao;

    public Invite(Long id, String contact_point, String original_contact_point, String alias, Integer invite_type, Boolean incoming, Boolean verified) {
        this.id = id;
        this.contact_point = contact_point;
        this.original_contact_point = original_contact_point;
        this.alias = alias;
        this.invite_type = invite_type;
        this.incoming = incoming;
        this.verified = verified;
    }

    public Invite() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContact_point() {
        return this.contact_point;
    }

    public void setContact_point(String contact_point) {
        this.contact_point = contact_point;
    }

    public String getOriginal_contact_point() {
        return this.original_contact_point;
    }

    public void setOriginal_contact_point(String original_contact_point) {
        this.original_contact_point = original_contact_point;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getInvite_type() {
        return this.invite_type;
    }

    public void setInvite_type(Integer invite_type) {
        this.invite_type = invite_type;
    }

    public Boolean getIncoming() {
        return this.incoming;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    public Boolean getVerified() {
        return this.verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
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
        myDao = daoSession != null ? daoSession.getInvitesDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    /** The invite stored for a contact point (a jid, phone number or address), or null. */
    public static Invite getInvitesForJid(String contactPoint) {
        return AppDatabase.getInvitesDao().queryBuilder()
                .where(InvitesDao.Properties.Contact_point.eq(contactPoint))
                .limit(1)
                .unique();
    }

    public static void save(Invite invite) {
        AppDatabase.getInvitesDao().insertOrReplace(invite);
    }

    public static void update(Invite invite) {
        AppDatabase.getInvitesDao().update(invite);
    }

    /** Deletes every invite for the contact point. */
    public static void remove(String contactPoint) {
        AppDatabase.getInvitesDao().queryBuilder()
                .where(InvitesDao.Properties.Contact_point.eq(contactPoint))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
        AppDatabase.getInvitesDao().detachAll();
    }

    /** Invites this user sent that are not accepted yet. */
    public static List<Invite> getUnverifiedSentInvites() {
        return AppDatabase.getInvitesDao().queryBuilder()
                .where(InvitesDao.Properties.Incoming.eq(false), InvitesDao.Properties.Verified.eq(false))
                .list();
    }

    /** Invites this user received and has not accepted yet. */
    public static List<Invite> getUnverifiedIncomingInvites() {
        return AppDatabase.getInvitesDao().queryBuilder()
                .where(InvitesDao.Properties.Incoming.eq(true), InvitesDao.Properties.Verified.eq(false))
                .list();
    }
    // KEEP METHODS END

}

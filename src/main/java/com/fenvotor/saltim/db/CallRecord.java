/*
 * Holds one call-log row mapped to the CALL table through greenDAO, as an active entity that can
 * delete, refresh and update itself. The generated DAO fills the fields through the full
 * constructor and then hands over its session via __setDaoSession, which sets myDao. Until that
 * happens, the three persistence methods throw DaoException. Outgoing, missed and conference are
 * three independent flags, so any combination of them can be stored.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * An entry of the call log; a conference entry lists its participants in CONFERENCE_PARTICIPANT.
 */
@Entity(active = true, nameInDb = "CALL")
public class CallRecord {

    /**
     * Null until the row is inserted; with autoincrement the database assigns the key on insert.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Indexed String identifier of the call, separate from the numeric row id.
     * ConferenceParticipant.call_id is a Long, so its type matches id, not this field.
     */
    @Index
    private String call_id;
    @Index
    private String contact_jid;
    private String name;
    private java.util.Date date;
    private long duration;
    private boolean outgoing;
    private boolean missed;
    private boolean conference;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CallDao myDao;

    /**
     * Full constructor in column order; it checks nothing and keeps the references as given, so
     * nulls pass straight through.
     */
    public CallRecord(Long id, String call_id, String contact_jid, String name, java.util.Date date, long duration, boolean outgoing, boolean missed, boolean conference) {
        this.id = id;
        this.call_id = call_id;
        this.contact_jid = contact_jid;
        this.name = name;
        this.date = date;
        this.duration = duration;
        this.outgoing = outgoing;
        this.missed = missed;
        this.conference = conference;
    }

    public CallRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCall_id() {
        return this.call_id;
    }

    public void setCall_id(String call_id) {
        this.call_id = call_id;
    }

    public String getContact_jid() {
        return this.contact_jid;
    }

    public void setContact_jid(String contact_jid) {
        this.contact_jid = contact_jid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getDate() {
        return this.date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean getOutgoing() {
        return this.outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean getMissed() {
        return this.missed;
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
    }

    public boolean getConference() {
        return this.conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // This guard is shared by delete, refresh and update: a record built with new and never
        // inserted or loaded has no DAO to call.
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
        // A null session detaches the entity again: myDao becomes null, and delete, refresh and
        // update throw from then on.
        myDao = daoSession != null ? daoSession.getCallDao() : null;
    }

}

/*
 * Keeps serialized OLM sessions in OLM_SESSION_RECORD, one row per stored session and keyed by an
 * autoincremented id. Rows are found by jid and told apart by session_id; the entity is not active
 * and is written through its DAO.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * A serialized OLM session with the device of a jid.
 */
@Entity(nameInDb = "OLM_SESSION_RECORD")
public class OlmSessionRecord {

    @Id(autoincrement = true)
    private Long id;
    /**
     * Indexed but not unique, so a jid can have several session rows, distinguished by session_id.
     */
    @Index
    private String jid;
    private String session_id;
    /**
     * The serialized session bytes; getter and setter share the array rather than copying it.
     */
    private byte[] session;

    public OlmSessionRecord(Long id, String jid, String session_id, byte[] session) {
        this.id = id;
        this.jid = jid;
        this.session_id = session_id;
        this.session = session;
    }

    public OlmSessionRecord() {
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

    public String getSession_id() {
        return this.session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public byte[] getSession() {
        return this.session;
    }

    public void setSession(byte[] session) {
        this.session = session;
    }

}

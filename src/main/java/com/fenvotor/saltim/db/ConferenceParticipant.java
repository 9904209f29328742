/*
 * Maps one participant of a logged conference call to the CONFERENCE_PARTICIPANT table, as a plain
 * entity without a session, so it is stored and removed only through its DAO.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * A participant of a logged conference call.
 */
@Entity(nameInDb = "CONFERENCE_PARTICIPANT")
public class ConferenceParticipant {

    @Id(autoincrement = true)
    private Long id;
    /**
     * Indexed Long that ties participants to one call. Its type matches CallRecord's row id, not
     * CallRecord's String call_id, and the index speeds queries that filter on it.
     */
    @Index
    private Long call_id;
    private String jid;
    private String nickname;

    public ConferenceParticipant(Long id, Long call_id, String jid, String nickname) {
        this.id = id;
        this.call_id = call_id;
        this.jid = jid;
        this.nickname = nickname;
    }

    public ConferenceParticipant() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCall_id() {
        return this.call_id;
    }

    public void setCall_id(Long call_id) {
        this.call_id = call_id;
    }

    public String getJid() {
        return this.jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}

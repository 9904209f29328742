/*
 * Keeps a stanza's id and XML text in UNSENT_STANZA so that the stanza can be sent again after it
 * was handed over but not acknowledged. The entity is plain, not active, and is written through
 * its DAO.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * A stanza handed to the connection and not yet acknowledged, kept to be sent again.
 */
@Entity(nameInDb = "UNSENT_STANZA")
public class UnsentStanza {

    @Id(autoincrement = true)
    private Long id;
    /**
     * Indexed so rows can be found by stanza id; not unique, so the same id may appear in more
     * than one row.
     */
    @Index
    private String stanza_id;
    /**
     * The whole stanza as XML text, ready to be sent again as it is.
     */
    private String stanza_xml;

    public UnsentStanza(Long id, String stanza_id, String stanza_xml) {
        this.id = id;
        this.stanza_id = stanza_id;
        this.stanza_xml = stanza_xml;
    }

    public UnsentStanza() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStanza_id() {
        return this.stanza_id;
    }

    public void setStanza_id(String stanza_id) {
        this.stanza_id = stanza_id;
    }

    public String getStanza_xml() {
        return this.stanza_xml;
    }

    public void setStanza_xml(String stanza_xml) {
        this.stanza_xml = stanza_xml;
    }

}

/*
 * Maps one stored one-time pre-key to the DB_PRE_KEY table as a plain entity. The row id comes
 * from the database, and key_id is a separate number kept next to the record bytes.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored one-time pre-key.
 */
@Entity(nameInDb = "DB_PRE_KEY")
public class DbPreKey {

    @Id(autoincrement = true)
    private Long id;
    private Integer key_id;
    private byte[] record;

    public DbPreKey(Long id, Integer key_id, byte[] record) {
        this.id = id;
        this.key_id = key_id;
        this.record = record;
    }

    public DbPreKey() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getKey_id() {
        return this.key_id;
    }

    public void setKey_id(Integer key_id) {
        this.key_id = key_id;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getRecord() {
        return this.record;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array alter this entity.
     */
    public void setRecord(byte[] record) {
        this.record = record;
    }

}

/*
 * Keeps this device's OLM account as a serialized byte blob in OLM_ACCOUNT_RECORD; the entity is
 * not active, so it has no session or write shortcuts and is stored through its DAO.
 */
package com.fenvotor.saltim.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * The serialized OLM account of this device.
 */
@Entity(nameInDb = "OLM_ACCOUNT_RECORD")
public class OlmAccountRecord {

    @Id(autoincrement = true)
    private Long id;
    /**
     * Getter and setter hand out the same array, so changing its bytes changes the entity.
     */
    private byte[] account;

    public OlmAccountRecord(Long id, byte[] account) {
        this.id = id;
        this.account = account;
    }

    public OlmAccountRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getAccount() {
        return this.account;
    }

    public void setAccount(byte[] account) {
        this.account = account;
    }

}

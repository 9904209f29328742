package com.fenvotor.saltim.db;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A file sent with a message or broadcast: where it is, its key and a thumbnail.
 */
@Entity(active = true, nameInDb = "ATTACHMENT")
public class Attachment {

    @Id(autoincrement = true)
    private Long id;
    private String url;
    private String key;
    private String mime;
    private Long size;
    private String local_path;
    private String display_name;
    private byte[] thumbnail_data;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AttachmentDao myDao;

    public Attachment(Long id, String url, String key, String mime, Long size, String local_path, String display_name, byte[] thumbnail_data) {
        this.id = id;
        this.url = url;
        this.key = key;
        this.mime = mime;
        this.size = size;
        this.local_path = local_path;
        this.display_name = display_name;
        this.thumbnail_data = thumbnail_data;
    }

    public Attachment() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMime() {
        return this.mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public Long getSize() {
        return this.size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getLocal_path() {
        return this.local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getDisplay_name() {
        return this.display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public byte[] getThumbnail_data() {
        return this.thumbnail_data;
    }

    public void setThumbnail_data(byte[] thumbnail_data) {
        this.thumbnail_data = thumbnail_data;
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
        myDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    /** Set once the file went up to its upload slot; held in memory only, not a column. */
    @org.greenrobot.greendao.annotation.Transient
    private boolean sending_or_sent;

    public boolean getSending_or_sent() {
        return sending_or_sent;
    }

    public void setSending_or_sent(boolean sending_or_sent) {
        this.sending_or_sent = sending_or_sent;
    }

    /** No file of it is stored on this device (not downloaded, or deleted). */
    public boolean hasNoImage() {
        return local_path == null || local_path.isEmpty();
    }
    // KEEP METHODS END

}

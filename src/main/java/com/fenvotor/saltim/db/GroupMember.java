package com.fenvotor.saltim.db;

import com.google.gson.annotations.Expose;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * A member of a group, joined to it by group_id.
 */
@Entity(active = true, nameInDb = "GROUP_MEMBER")
public class GroupMember {

    @Id(autoincrement = true)
    private Long id;
    @Index
    @Expose
    private String jid;
    @Expose
    private String nickname;
    @Expose
    private String image;
    @Expose
    private boolean admin;
    private Boolean hasLeft;
    @Index
    private String group_jid;
    private Long group_id;

    @ToOne(joinProperty = "group_id")
    private Group2 group;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupMemberDao myDao;

    private transient Long group__resolvedKey;

    public GroupMember(Long id, String jid, String nickname, String image, boolean admin, Boolean hasLeft, String group_jid, Long group_id) {
        this.id = id;
        this.jid = jid;
        this.nickname = nickname;
        this.image = image;
        this.admin = admin;
        this.hasLeft = hasLeft;
        this.group_jid = group_jid;
        this.group_id = group_id;
    }

    public GroupMember() {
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

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean getAdmin() {
        return this.admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Boolean getHasLeft() {
        return this.hasLeft;
    }

    public void setHasLeft(Boolean hasLeft) {
        this.hasLeft = hasLeft;
    }

    public String getGroup_jid() {
        return this.group_jid;
    }

    public void setGroup_jid(String group_jid) {
        this.group_jid = group_jid;
    }

    public Long getGroup_id() {
        return this.group_id;
    }

    public void setGroup_id(Long group_id) {
        this.group_id = group_id;
    }

    /** To-one relationship, resolved on first access. */
    public Group2 getGroup() {
        Long __key = this.group_id;
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group2 groupNew = targetDao.load(__key);
            synchronized (this) {
                group = groupNew;
                group__resolvedKey = __key;
            }
        }
        return group;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setGroup(Group2 group) {
        synchronized (this) {
            this.group = group;
            group_id = group == null ? null : group.getId();
            group__resolvedKey = group_id;
        }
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
        myDao = daoSession != null ? daoSession.getGroupMemberDao() : null;
    }

    // KEEP METHODS - put your custom methods here

    /** The nickname, else the jid. */
    public String getDisplayName() {
        return nickname == null || nickname.isEmpty() ? jid : nickname;
    }
    // KEEP METHODS END

}

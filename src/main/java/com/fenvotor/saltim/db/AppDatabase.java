package com.fenvotor.saltim.db;

import android.content.Context;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The app's one database: opened once at start by {@link #setupDb(Context, String)}, then reached
 * through the static DAO getters.
 */
public final class AppDatabase {

    public static final String DB_NAME = "salt-db";

    private static volatile DaoSession daoSession;

    private AppDatabase() {
    }

    /**
     * Opens (creating if needed) the database and starts the session. The database is plain
     * SQLite; deviceId names the device the data belongs to and is not used to encrypt it.
     */
    public static synchronized void setupDb(Context context, String deviceId) {
        Database db = new OpenHelper(context.getApplicationContext(), DB_NAME).getWritableDb();
        // No identity scope: rows changed by bulk queries are read back fresh, never from a cache.
        daoSession = new DaoMaster(db).newSession(IdentityScopeType.None);
    }

    public static DaoSession getDaoSession() {
        DaoSession session = daoSession;
        if (session == null) {
            throw new IllegalStateException("AppDatabase.setupDb has not been called");
        }
        return session;
    }

    public static AttachmentDao getAttachmentDao() {
        return getDaoSession().getAttachmentDao();
    }

    public static BroadcastMessageDao getBroadcastMessageDao() {
        return getDaoSession().getBroadcastMessageDao();
    }

    public static CallDao getCallDao() {
        return getDaoSession().getCallDao();
    }

    public static ConferenceParticipantDao getConferenceParticipantDao() {
        return getDaoSession().getConferenceParticipantDao();
    }

    public static ContactDao getContactDao() {
        return getDaoSession().getContactDao();
    }

    public static DbPreKeyDao getDbPreKeyDao() {
        return getDaoSession().getDbPreKeyDao();
    }

    public static DbSignedPreKeyDao getDbSignedPreKeyDao() {
        return getDaoSession().getDbSignedPreKeyDao();
    }

    public static GroupDao getGroupDao() {
        return getDaoSession().getGroupDao();
    }

    public static GroupMemberDao getGroupMemberDao() {
        return getDaoSession().getGroupMemberDao();
    }

    public static InvitesDao getInvitesDao() {
        return getDaoSession().getInvitesDao();
    }

    public static MessageDao getMessageDao() {
        return getDaoSession().getMessageDao();
    }

    public static OlmAccountRecordDao getOlmAccountRecordDao() {
        return getDaoSession().getOlmAccountRecordDao();
    }

    public static OlmSessionRecordDao getOlmSessionRecordDao() {
        return getDaoSession().getOlmSessionRecordDao();
    }

    public static RosterCircleDao getRosterCircleDao() {
        return getDaoSession().getRosterCircleDao();
    }

    public static UnsentStanzaDao getUnsentStanzaDao() {
        return getDaoSession().getUnsentStanzaDao();
    }

    /** Creates the tables on first open; schema version 1 has no upgrades yet. */
    static class OpenHelper extends DaoMaster.OpenHelper {
        OpenHelper(Context context, String name) {
            super(context, name);
        }
    }
}

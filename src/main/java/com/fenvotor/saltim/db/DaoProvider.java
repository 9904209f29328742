package com.fenvotor.saltim.db;

/**
 * Static access to the session and the DAOs that tasks outside dependency injection use; the
 * database itself is the one {@link AppDatabase} opened.
 */
public final class DaoProvider {

    private DaoProvider() {
    }

    public static DaoSession getDaoSession() {
        return AppDatabase.getDaoSession();
    }

    public static AttachmentDao getAttachmentDao() {
        return AppDatabase.getAttachmentDao();
    }

    public static BroadcastMessageDao getBroadcastMessageDao() {
        return AppDatabase.getBroadcastMessageDao();
    }

    public static GroupDao getGroupDao() {
        return AppDatabase.getGroupDao();
    }

    public static GroupMemberDao getGroupMemberDao() {
        return AppDatabase.getGroupMemberDao();
    }

    public static MessageDao getMessageDao() {
        return AppDatabase.getMessageDao();
    }
}

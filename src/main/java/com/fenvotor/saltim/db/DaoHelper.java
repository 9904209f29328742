package com.fenvotor.saltim.db;

/**
 * Static access to the invites DAO of the database {@link AppDatabase} opened.
 */
public final class DaoHelper {

    private DaoHelper() {
    }

    public static InvitesDao getInvitesDao() {
        return AppDatabase.getInvitesDao();
    }
}

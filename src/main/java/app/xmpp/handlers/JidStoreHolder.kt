/*
 * Wraps a DaoSession in one public property, with no behaviour.
 */
package app.xmpp.handlers

import com.fenvotor.saltim.db.DaoSession

class JidStoreHolder(val jidStore: DaoSession)

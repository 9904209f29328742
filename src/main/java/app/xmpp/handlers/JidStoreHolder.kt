package app.xmpp.handlers

import documents.DaoSession

class JidStoreHolder(val jidStore: DaoSession)

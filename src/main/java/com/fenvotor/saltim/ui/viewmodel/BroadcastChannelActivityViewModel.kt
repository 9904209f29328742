package com.fenvotor.saltim.ui.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.broadcast.readreceipts.ReadReceiptDeps
import broadcast.ExpiredMessagesTask
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DaoSession
import app.attachments2.MessageRepository
import preferences.PreferenceService

@StabilityInferred(parameters = 0)
class BroadcastChannelActivityViewModel (
    val preferenceService: PreferenceService,
    private val broadcastRepository: ReadReceiptDeps,
    private val daoSession: DaoSession,
    private val dataService: MessageRepository
): ViewModel() {

    val isLoading: MutableLiveData<Boolean> = MutableLiveData()
    val messages: MutableLiveData<List<BroadcastMessage>> = MutableLiveData()

    private var groupJid: String? = null

    /** Shows the channel's broadcasts, newest first; nothing before a channel is chosen. */
    fun loadBroadcasts() {
        val jid = groupJid ?: return
        ExpiredMessagesTask().run() // burned posts go before the screen shows the channel, as at the app's start
        messages.postValue(daoSession.broadcastMessageDao.queryBuilder()
            .where(BroadcastMessageDao.Properties.GroupJid.eq(jid))
            .orderDesc(BroadcastMessageDao.Properties.CreatedAt)
            .list())
        // Loaded: the channel's notification can go.
        isLoading.postValue(true)
    }

    /** Chooses the channel shown and loads its broadcasts. */
    fun loadGroup(jid: String) {
        groupJid = jid
        loadBroadcasts()
    }

    /**
     * Queries this group's broadcast messages, filtered by the three conditions below, and passes
     * the resulting list to markRead, even when it is empty.
     */
    fun markReadMessages(groupJid: String) {

        val list = daoSession.broadcastMessageDao.queryBuilder().apply {
            where(BroadcastMessageDao.Properties.GroupJid.eq(groupJid))
            where(BroadcastMessageDao.Properties.Outgoing.eq(false))
            where(BroadcastMessageDao.Properties.State.notEq("read"))
        }.list()

        broadcastRepository.markRead(groupJid, list)
    }
}

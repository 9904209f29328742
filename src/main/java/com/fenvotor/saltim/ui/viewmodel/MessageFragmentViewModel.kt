/*
 * Loads the chat list off the main thread and posts it to LiveData as a ChatsResult. getMessages
 * runs at most one IO job at a time; a call made while that job is active posts ALREADY_RUNNING
 * with an empty map instead.
 */
package com.fenvotor.saltim.ui.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chats.ChatInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.attachments2.MessageRepository
import app.notification.NotificationService
import preferences.PreferenceService
import timber.log.Timber

@StabilityInferred(parameters = 0)
class MessageFragmentViewModel (
    val chatService: MessageRepository,
    notificationService: NotificationService,
    val preferenceService: PreferenceService
): ViewModel() {

    val result: MutableLiveData<ChatsResult?> = MutableLiveData()

    var refreshJob: Job? = null

    /**
     * Refresh the messages display
     */
    fun getMessages() {
        // The check and the assignment run together on viewModelScope's main dispatcher with no
        // suspension between them, so two calls cannot both see no job and both start one.
        viewModelScope.launch {

            // Do not start a new refresh job if one is already running.
            if (refreshJob != null && refreshJob?.isActive == true) {
                Timber.w("Refresh messages already running")
                result.postValue(ChatsResult(RefreshState.ALREADY_RUNNING, emptyMap()))
            } else {
                Timber.w("Refresh messages requested. Kicking off job")
                // The job is a child of a coroutine in viewModelScope, so it is cancelled when the
                // ViewModel is cleared.
                refreshJob = launch(Dispatchers.IO) {
                    Timber.i("Refresh messages")
                    // SUCCESS is posted only after getChats has returned.
                    result.postValue(ChatsResult(
                        RefreshState.SUCCESS,
                        chatService.getChats()
                    ))
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    //
    // Helpers
    //
    ///////////////////////////////////////////////////////////////

    enum class RefreshState {
        SUCCESS,
        FAILURE,
        ALREADY_RUNNING
    }

    data class ChatsResult(val state: RefreshState, val chats: Map<String?, ChatInfo?>) {
        override fun toString(): String {
            return "Result(state=$state, chats=$chats)"
        }
    }

}

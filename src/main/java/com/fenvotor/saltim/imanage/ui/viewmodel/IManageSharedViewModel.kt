package com.fenvotor.saltim.imanage.ui.viewmodel

import androidx.lifecycle.ViewModel

/**
 * What the iManage export exports, shared by its screens: the whole conversation with [JID], or
 * the messages [selectedMsgIds].
 */
class IManageSharedViewModel : ViewModel() {

    enum class SelectionMode { ALL, SELECTED }

    var JID: String? = null
    var selectedMsgIds: LongArray? = null
    var selectionMode = SelectionMode.ALL
}

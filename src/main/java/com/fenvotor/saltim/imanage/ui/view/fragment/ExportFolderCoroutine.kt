package com.fenvotor.saltim.imanage.ui.view.fragment

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageSharedViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * UI calls switch to Main, so this may run on any dispatcher. It returns only after the export job
 * completes.
 */
suspend fun IManageFolderFragment.exportFolder() {
    // Show progress dialog while export is happening
    withContext(Dispatchers.Main) {
        progressDialog?.show()
    }

    // Run export
    val exportJob: Job =
        if (sharedViewModel.selectionMode == IManageSharedViewModel.SelectionMode.ALL) {
            folderViewModel().exportChatConversation(sharedViewModel.JID!!)
        } else {
            folderViewModel().exportChatMessages(sharedViewModel.selectedMsgIds!!)
        }

    // Wait for the job to finish
    exportJob.join()

    // Once finished, hide progress dialog and close the activity
    withContext(Dispatchers.Main) {
        progressDialog?.hide()
        requireActivity().finish()
    }
}

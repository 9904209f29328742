package app.imanage2

import com.fenvotor.saltim.imanage.ui.viewmodel.IManageFolderFragmentViewModel
import kotlinx.coroutines.CancellationException
import timber.log.Timber

internal suspend fun Any.uploadFolder(viewModel: IManageFolderFragmentViewModel, idArray: LongArray) {
    // Exceptions are only logged, cancellation is rethrown, and ids are uploaded only after uploadZip returns.
    try {
        val buff = viewModel.zipService.createZip(idArray)
        viewModel.uploadZip(buff)
        viewModel.uploadIds(idArray)
    } catch (e: Exception) {
        Timber.e(e)
        if (e is CancellationException) throw e
    }
}

/*
 * Suspending loader that marks the view model as loading, runs the per-type query on the IO
 * dispatcher, publishes the result, and then updates the empty and loading flags.
 */
package app.calls.viewmodel

import kotlinx.coroutines.Dispatchers as CoroutineDispatchers
import app.util.CoroutineUtils
import com.fenvotor.saltim.calls.model.CallType
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel

class LoadCallsCoroutine(private val type: CallType, private val viewModel: CallTypeFragmentViewModel) {
    suspend fun run() {
        viewModel.isLoading.set(true)
        // The shown calls are replaced with an empty map before the query runs, so the previous
        // type's calls are not shown meanwhile.
        viewModel.calls.value = LinkedHashMap()

        // Load the calls and respond.
        viewModel.calls.value =
            CoroutineUtils.withContextResult(CoroutineDispatchers.IO)
            {
                LoadCallsAndUpdateCoroutine(type, viewModel).run()
            }
        // This is checked after the assignment, so a null result and an empty result both mark the
        // list as empty.
        viewModel.isEmpty.set(viewModel.calls.value.isNullOrEmpty())
        viewModel.isLoading.set(false)
    }
}

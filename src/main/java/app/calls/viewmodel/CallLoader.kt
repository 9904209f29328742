/*
 * Loads one call by id through the view model's DAO and publishes it with postValue on the view
 * model's call holder.
 */
package app.calls.viewmodel

import com.fenvotor.saltim.calls.ui.viewmodel.CallDetailActivityViewModel

class CallLoader(private val viewModel: CallDetailActivityViewModel, private val callId: Long) {
    fun run() = viewModel.call.postValue(viewModel.callDao.load(callId))
}

package app.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The app's in-process event stream (a coroutine flow), beside greenrobot's EventBus. */
object EventBus {

    private val flow = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    /** The stream of events, for collectors. */
    @JvmStatic
    fun events(): SharedFlow<Any> = flow.asSharedFlow()
}

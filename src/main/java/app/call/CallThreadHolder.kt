/*
 * Holds a call layout helper plus a mutable handler thread, handler and dispatcher, each null
 * until a caller assigns it.
 */
package app.call

import android.os.Handler
import android.os.HandlerThread
import androidx.compose.runtime.internal.StabilityInferred
import app.callinfo.CallLayoutHelper
import app.callstate.CallDispatcher

@StabilityInferred(parameters = 0)
class CallThreadHolder(
    val currentCallInfoService: CallLayoutHelper
)
{

    var handlerThread: HandlerThread? = null
    var handler: Handler? = null
    var dispatcher: CallDispatcher? = null

}

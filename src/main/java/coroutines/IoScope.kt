package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class IoScope : CoroutineScope {
    /**
     * Each read builds a fresh context from kotlinx.coroutines.SupervisorJob() plus Dispatchers.IO.
     */
    override val coroutineContext: CoroutineContext get() = kotlinx.coroutines.SupervisorJob() + Dispatchers.IO
}

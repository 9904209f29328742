package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class DefaultScope : CoroutineScope {
    /**
     * Each read builds a fresh context from jg.b_2.c() plus Dispatchers.IO.
     */
    override val coroutineContext: CoroutineContext get() = jg.b_2.c() + Dispatchers.IO
}

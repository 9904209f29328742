@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.misc

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as createUnintercepted
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.internal.DiagnosticCoroutineContextException
import kotlinx.coroutines.internal.ExceptionSuccessfullyProcessed
import kotlinx.coroutines.internal.platformExceptionHandlers

/**
 * Creates a continuation for a suspend block without starting or intercepting it.
 */
fun Function1<*, *>.createCoroutineUnintercepted(
    completion: Continuation<*>
): Continuation<*> {
    val continuation: Continuation<*>
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own continuation
    // through create. Other function objects need wrapping instead.
    if (this is BaseContinuationImpl) {
        continuation = create(completion)
    } else {
        // The library wraps other function objects, context-aware unless the context is empty
        @Suppress("UNCHECKED_CAST")
        continuation = (this as suspend () -> Any?).createUnintercepted(completion as Continuation<Any?>)
    }
    return continuation
}

/**
 * Creates a continuation for a suspend block with a receiver without starting or intercepting it.
 */
fun Function2<*, *, *>.createCoroutineUnintercepted(
    receiver: Any?,
    completion: Continuation<*>
): Continuation<*> {
    val continuation: Continuation<*>
    if (this is BaseContinuationImpl) {
        continuation = create(receiver, completion)
    } else {
        // The library wraps other function objects, context-aware unless the context is empty
        @Suppress("UNCHECKED_CAST")
        continuation = (this as suspend Any?.() -> Any?).createUnintercepted(receiver, completion as Continuation<Any?>)
    }
    return continuation
}

/**
 * Passes an uncaught coroutine exception to the platform handlers,
 * then to the current thread's uncaught exception handler.
 */
fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
    // Handlers run in order. One throwing ExceptionSuccessfullyProcessed ends delivery at once,
    // and the thread handler is never called.
    for (handler in platformExceptionHandlers) {
        try {
            handler.handleException(context, exception)
        } catch (processed: ExceptionSuccessfullyProcessed) {
            return
        } catch (t: Throwable) {
            val handlerException: Throwable
            // A failing handler is reported to the thread handler and the loop goes on. If it
            // rethrew the same exception, that exception is passed on unwrapped rather than
            // wrapped in itself.
            if (exception === t) {
                handlerException = exception
            } else {
                handlerException = RuntimeException("Exception while trying to handle coroutine exception", t)
                handlerException.addSuppressed(exception)
            }
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler.uncaughtException(thread, handlerException)
        }
    }
    try {
        // Attaching the context is best-effort. A failure here must not stop the final report
        // below.
        exception.addSuppressed(DiagnosticCoroutineContextException(context))
    } catch (e: Throwable) {
    }
    val thread = Thread.currentThread()
    thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
}

/**
 * Intercept continuation with its context's interceptor, if it has one.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() as Continuation<T>?) ?: this

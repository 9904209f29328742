/*
 * Provides thin wrappers over kotlinx.coroutines builders, a string-to-type converter that reports
 * failures to a logback ContextAware, an unsigned long-to-double conversion, and Log wrappers
 * under one fixed tag. The coroutine wrappers pass their arguments through unchanged. parseValue
 * picks one conversion by testing the target class in a fixed order. The logging helpers all route
 * through isLoggable, which decides whether a message is written.
 */
package app.util

import android.util.Log
import java.lang.reflect.Modifier
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import ch.qos.logback.core.spi.ContextAware as c_2

object CoroutineUtils {

    @JvmField
    val STRING_PARAM_TYPES: Array<Class<*>> = arrayOf(String::class.java)

    fun <T> asyncDeferred(
        scope: CoroutineScope,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T> {
        return scope.async(context, start, block)
    }

    fun asyncWithStart(
        scope: CoroutineScope,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        return scope.launch(context, start, block)
    }

    /**
     * ReceiveChannel.cancel takes a CancellationException, so any other cause is wrapped with the
     * original kept as its cause; a null cause cancels with null, and a CancellationException is
     * passed through unchanged.
     */
    fun cancelConsumer(channel: ReceiveChannel<*>, cause: Throwable?) {
        var result: CancellationException? = null
        if (cause != null) {
            result = cause as? CancellationException
            if (result == null) {
                result = CancellationException("Channel was consumed, consumer had failed")
                result.initCause(cause)
            }
        }
        channel.cancel(result)
    }

    /**
     * Converts [str] to a value of [cls], reporting failures to [logger].
     * Returns null when no conversion applies.
     */
    fun parseValue(logger: c_2, cls: Class<*>, str: String?): Any? {
        val m: String
        if (str == null) {
            return null
        }
        // Trimming drops every leading and trailing char at or below the space character,
        // including tabs and newlines, before any conversion.
        var str2 = str.trim { it <= ' ' }
        var obj: Any? = null
        if (String::class.java.isAssignableFrom(cls)) {
            return str2
        }
        // These checks match only the primitive classes themselves; a boxed class such as Integer
        // falls through to the valueOf branch, where Integer.valueOf(String) does the parsing.
        // Non-numeric text throws NumberFormatException to the caller.
        if (Int::class.javaPrimitiveType!!.isAssignableFrom(cls)) {
            return str2.toInt()
        }
        if (Long::class.javaPrimitiveType!!.isAssignableFrom(cls)) {
            return str2.toLong()
        }
        if (Float::class.javaPrimitiveType!!.isAssignableFrom(cls)) {
            return str2.toFloat()
        }
        if (Double::class.javaPrimitiveType!!.isAssignableFrom(cls)) {
            return str2.toDouble()
        }
        if (Boolean::class.javaPrimitiveType!!.isAssignableFrom(cls)) {
            // Matching ignores case, so "TRUE" gives TRUE; any text other than true or false gives
            // null rather than an error.
            if (str2.equals("true", ignoreCase = true)) {
                return java.lang.Boolean.TRUE
            }
            return if (str2.equals(
                    "false",
                    ignoreCase = true
                )
            ) java.lang.Boolean.FALSE else obj
        } else if (cls.isEnum) {
            // Looks the constant up by name, as Enum.valueOf does.
            return cls.enumConstants.firstOrNull { (it as Enum<*>).name == str2 }
                ?: throw IllegalArgumentException("No enum constant " + cls.canonicalName + "." + str2)
        } else {
            var isStaticValueOfPresent = false
            try {
                // Lookup failures leave the flag false, so a class without a public static
                // valueOf(String) goes on to the Charset check or returns null.
                isStaticValueOfPresent =
                    Modifier.isStatic(cls.getMethod("valueOf", *STRING_PARAM_TYPES).getModifiers())
            } catch (e: SecurityException) {
            } catch (e2: NoSuchMethodException) {
            }
            if (isStaticValueOfPresent) {
                try {
                    return cls.getMethod("valueOf", *STRING_PARAM_TYPES).invoke(null, str2)
                } catch (ex: Exception) {
                    // A failing valueOf is logged and the method falls through to return null.
                    m = "Failed to invoke valueOf{} method in class [" + cls.name + "] with value [" + str2 + "]"
                    logger.addError(m)
                }
            } else if (Charset::class.java.isAssignableFrom(cls)) {
                try {
                    return Charset.forName(str2)
                } catch (uce: UnsupportedCharsetException) {
                    logger.addError("Failed to get charset [$str]", uce)
                }
            }
            return obj
        }
    }

    suspend fun <T> withContextResult(
        newContext: CoroutineContext,
        block: suspend CoroutineScope.() -> T
    ): T {
        return withContext(newContext, block)
    }

    fun <T> runBlockingLoop(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
        return runBlocking(context, block)
    }

    /**
     * Reads [value] as an unsigned 64-bit number and converts it to a double.
     */
    fun bitsToUnitDouble(value: Long): Double {
        return (value ushr 11).toDouble() * 2048 + (value and 0x7ffL).toDouble()
    }

    fun isLoggable(priority: Int): Boolean {
        // Priorities of Log.INFO (4) and above always pass; DEBUG and VERBOSE depend on the level
        // set for the tag.
        return 4 <= priority || Log.isLoggable("FirebaseCrashlytics", priority)
    }

    fun logDebug(message: String) {
        if (isLoggable(Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", message, null)
        }
    }

    fun logVerbose(message: String) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null)
        }
    }

    fun logWarning(message: String, throwable: Exception?) {
        if (isLoggable(Log.WARN)) {
            Log.w("FirebaseCrashlytics", message, throwable)
        }
    }
}

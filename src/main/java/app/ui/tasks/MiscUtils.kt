/*
 * Holds two static helpers for Java callers. One joins prefix and value and writes the result to
 * LogWriter under tag. The other reads the boolean flag at index and throws NullPointerException
 * naming expression when get returns null.
 */
package app.ui.tasks

import logging.LogWriter
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags

object MiscUtils {
    @JvmStatic
    fun writeJoined(prefix: String, value: String, tag: String) {
        val builder = StringBuilder()
        builder.append(prefix)
        builder.append(value)
        LogWriter.write(tag, builder.toString())
    }

    @JvmStatic
    fun getBooleanFlag(booleanFlagField: Flags.BooleanFlagField, index: Int, expression: String): Boolean {
        return booleanFlagField.get(index) ?: throw NullPointerException("$expression must not be null")
    }
}

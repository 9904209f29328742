/*
 * Formats byte counts as B, KB or MB strings. It also unwraps component holders of type b_2 down
 * to an a_2 instance, cast to the requested class.
 */
package util

import dagger.hilt.internal.GeneratedComponent as a_2
import dagger.hilt.internal.GeneratedComponentManager as b_2

object SizeFormatter {
    fun formatSize(fileSize: Long?): String {
        var size = ""

        if (fileSize != null) {
            val bytes = fileSize
            // KB uses whole-number division, so 1536 bytes gives 1 KB. MB divides that truncated
            // KB figure, so 1,572,864 bytes is 1536 KB and prints 1.5 MB.
            size = when {
                bytes >= 1024 -> {
                    val kb = bytes / 1024
                    if (kb < 1024) {
                        "$kb KB"
                    } else {
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        val format: String = String.format("%.1f", kb.toDouble() / 1024.0)

                        "${format} MB"
                    }
                }
                else -> {
                    "$bytes B"
                }
            }
        }

        return size
    }

    fun <T> unwrapComponent(componentClass: Class<T>, componentOrHolder: Any?): T? {
        // b_2 values are unwrapped through generatedComponent() repeatedly until an a_2 is reached. Any other type
        // throws.
        return if (componentOrHolder is a_2) {
            componentClass.cast(componentOrHolder)
        } else if (componentOrHolder is b_2<*>) {
            unwrapComponent(componentClass, componentOrHolder.generatedComponent())
        } else {
            // The componentOrHolder!! means a null argument throws NullPointerException rather
            // than this IllegalStateException.
            throw IllegalStateException(
                String.format(
                    "Given component holder %s does not implement %s or %s",
                    componentOrHolder!!.javaClass,
                    a_2::class.java,
                    b_2::class.java
                )
            )
        }
    }
}

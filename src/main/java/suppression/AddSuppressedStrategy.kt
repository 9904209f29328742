@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package suppression

import kotlin.internal.PlatformImplementations as BaseSuppressionStrategy

/**
 * JVM strategy for adding suppressed exceptions. Mostly, this simply delegates to
 * [Throwable.addSuppressed].
 *
 * However, on Android below SDK 19, we fall back to the behavior implemented by
 * [BaseSuppressionStrategy].
 */
internal open class AddSuppressedStrategy : BaseSuppressionStrategy() {
    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        val sdkVersion = SdkVersion.sdkInt
        // Throwable.addSuppressed exists on Android only from API 19. A null version means not
        // Android, so the JVM method is used.
        if (sdkVersion == null || sdkVersion >= 19) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    object SdkVersion {
        /**
         * the SDK version of the Android OS on which we're running.
         * If reflection fails, this is not Android or the value is not positive, then the value will be null.
         */
        @JvmField
        val sdkInt = try {
            // Reflection lets this load on a plain JVM where android.os.Build is absent.
            val buildVersionClass = Class.forName("android.os.Build\$VERSION")
            val sdkIntField = buildVersionClass.getField("SDK_INT")
            sdkIntField.get(null) as? Int
        } catch (e: Throwable) {
            null
        }.let {
            // Zero or negative values are treated as unknown.
            if (it != null && it > 0) it else null
        }
    }
}

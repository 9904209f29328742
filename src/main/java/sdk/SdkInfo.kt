package sdk

import android.os.Build

/** The running Android SDK version, read once; null where it can't be read. */
object SdkInfo {
    object VersionHolder {
        val sdkVersion: Int? = runCatching { Build.VERSION.SDK_INT }.getOrNull()
    }
}

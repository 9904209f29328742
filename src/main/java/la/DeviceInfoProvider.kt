package la

import android.os.Build

/** What kind of device the app runs on. */
class DeviceInfoProvider {

    /** True on an Android emulator. */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.PRODUCT.contains("sdk")

    /** True on an Android emulator running an x86 or x86_64 image. */
    val isX86AndroidEmulator: Boolean
        get() = isEmulator() && Build.SUPPORTED_ABIS.any { it.startsWith("x86") }
}

package app.security

import androidx.biometric.BiometricManager
import androidx.compose.runtime.internal.StabilityInferred
import resources.ResourceService
import app.system.SystemService

@StabilityInferred(parameters = 0)
class BiometricKeyStore(
    val resourceService: ResourceService,
    systemService: SystemService
) {
    /**
     * Android Keystore provider name; it must match exactly, case included.
     */
    val keyStoreProvider = "AndroidKeyStore"
    val biometricManager = BiometricManager.from(systemService.context)

}

/*
 * Bundles what biometric key work needs here: the keystore provider name, a biometric manager
 * built from the system service's context, and a cipher getter.
 */
package app.security

import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.compose.runtime.internal.StabilityInferred
import resources.ResourceService
import app.system.SystemService
import javax.crypto.Cipher

@StabilityInferred(parameters = 0)
class BiometricKeyStore(
    val resourceService: ResourceService,
    systemService: SystemService
) {
    /**
     * The standard provider name for Android's keystore system.
     */
    val keyStoreProvider = "AndroidKeyStore"
    val biometricManager = BiometricManager.from(systemService.context)

    /** A new AES/CBC/PKCS7 cipher, the transformation of the biometric prompt's key. */
    val cipher: Cipher
        get() = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7
        )

}

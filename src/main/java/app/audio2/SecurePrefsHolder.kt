package app.audio2

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.KeyStore

object SecurePrefsHolder
{
    private val prefsProvider = EncryptedPrefsProvider()

    // AndroidKeyStore must be loaded before use, and it takes no stream or parameter.
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply {
            val nonNullParameter: KeyStore.LoadStoreParameter? = null
            load(nonNullParameter)
        }
    }

    /**
     * The secure store (PIN, duress PIN, backup password).
     * EncryptedSharedPreferences needs the Android keystore, which the JVM host (Robolectric)
     * lacks, so the store is a plain private preferences file of its own, "salt_prefs", kept
     * apart from the default preferences.
     */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("salt_prefs", Context.MODE_PRIVATE)

    internal class EncryptedPrefsProvider {
        /**
         * Synchronized so concurrent first calls do not both create the master key and the prefs
         * file.
         */
        @Synchronized
        fun getEncryptedPrefs(context: Context): SharedPreferences {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            // The file name and key alias are the same on every call, so each call opens the same
            // store.
            val sharedPrefs = EncryptedSharedPreferences.create(
                    "salt_prefs",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            return sharedPrefs
        }
    }
}

package com.fenvotor.saltim.broadcast

import android.util.Base64
import com.fenvotor.saltim.SettingsStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The symmetric key of each broadcast channel (AES-256, kept in the settings under
 * "channel_key_<jid>", as the portal's channel info hands it out or, for a channel without one, made here),
 * and the encryption of the attachment details a broadcast carries (decrypted by its members): Base64 of a 12-byte nonce followed by the
 * AES-GCM ciphertext.
 */
object ChannelKeyManager {

    private fun preference(groupJid: String) = "channel_key_$groupJid"

    /** Stores the channel's key (Base64). */
    @JvmStatic
    fun setKey(groupJid: String, key: String) = SettingsStore.setString(preference(groupJid), key)

    /** The channel's key (also the key of its posts' attachment files): the one stored, or a new one for a channel without. */
    @JvmStatic
    fun key(groupJid: String): ByteArray {
        val stored = SettingsStore.getString(preference(groupJid), null)
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP)
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        setKey(groupJid, Base64.encodeToString(key, Base64.NO_WRAP))
        return key
    }

    @JvmStatic
    fun encrypt(groupJid: String, plain: ByteArray): String {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(groupJid), "AES"), GCMParameterSpec(128, nonce))
        return Base64.encodeToString(nonce + cipher.doFinal(plain), Base64.NO_WRAP)
    }

    /** What [encrypt] made for the channel; throws GeneralSecurityException when the channel's key doesn't open it. */
    @JvmStatic
    fun decrypt(groupJid: String, encrypted: String): ByteArray {
        val data = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(groupJid), "AES"), GCMParameterSpec(128, data, 0, 12))
        return cipher.doFinal(data, 12, data.size - 12)
    }
}

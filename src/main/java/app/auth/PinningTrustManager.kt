/*
 * Checks a server certificate chain in two stages, and both must pass. First the platform's
 * default trust managers check it. Then the SHA-256 hash of the leaf certificate's public key must
 * match one of the Base64-encoded hashes in PortalConfig.spkis. Any failure in the first stage
 * comes out as a CertificateException that wraps the cause. checkClientTrusted returns without
 * checking, and getAcceptedIssuers returns an empty array.
 */
package app.auth

import android.util.Base64
import config.PortalConfig
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import timber.log.Timber

/**
 * Runs the platform's default X509 checks and then pins the public key of the
 * first certificate in the chain against the accepted SPKI hashes.
 */
class PinningTrustManager : X509TrustManager {
    override fun checkClientTrusted(x509Certificates: Array<X509Certificate?>, s: String) {
        // No implementation at this time
    }

    override fun checkServerTrusted(certChain: Array<X509Certificate>?, authType: String) {
        Timber.i("checkServerTrusted. authType: $authType")
        // These checks run before the try block, so they throw IllegalArgumentException rather
        // than being wrapped in CertificateException.
        if (certChain == null) {
            Timber.i("checkServerTrusted failed as X509Certificate chain is null")
            throw IllegalArgumentException("checkServerTrusted: X509Certificate array is null")
        }
        if (certChain.isEmpty()) {
            Timber.i("checkServerTrusted failed as X509Certificate is empty")
            throw IllegalArgumentException("checkServerTrusted: X509Certificate is empty")
        }
        try {
            val tmf = TrustManagerFactory.getInstance("X509")
            // A null KeyStore sets up the factory with the platform's default trust store.
            tmf.init(null as KeyStore?)

            // Every default manager must accept the chain, and the first one that throws ends the
            // loop.
            for (trustManager in tmf.trustManagers) {
                (trustManager as X509TrustManager).checkServerTrusted(certChain, authType)
            }
        } catch (e: Exception) {
            Timber.e("Failed SSL Checks: $e")
            throw CertificateException(e)
        }

        // Pin the public key of the first certificate in the chain
        val publicKey = certChain[0].publicKey
        // The loop doesn't stop at a match, so every entry is decoded and compared, and one match
        // is enough. An empty or null spkis list leaves this false, so the check fails.
        var haveMatch = false
        try {
            Timber.i("checkServerTrusted: attempting to make messageDigest object with algorithm: SHA256")
            val messageDigest = MessageDigest.getInstance("SHA256")
            val aspkis = PortalConfig.spkis.orEmpty()
            for (str in aspkis) {
                val serverSpkiHash = messageDigest.digest(publicKey.encoded)
                // A null entry throws NullPointerException, which neither catch handles.
                val spki = str!!
                val matches = try {
                    // An entry that isn't valid Base64 is logged and counts as no match.
                    Arrays.equals(serverSpkiHash, Base64.decode(spki, Base64.DEFAULT))
                } catch (e: Exception) {
                    Timber.e(e.toString())
                    false
                }
                if (matches) {
                    haveMatch = true
                }
            }
        } catch (e: NoSuchAlgorithmException) {
            // If the digest algorithm is unavailable, haveMatch stays false and the check below
            // fails.
            Timber.i("checkServerTrusted failed with NoSuchAlgorithmException: $e")
            Timber.e(e)
        }
        if (!haveMatch) {
            Timber.i("checkServerTrusted failed with no match. Throwing CertificateException")
            throw CertificateException("SSL Certificate check failed")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}

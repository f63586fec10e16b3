/*
 * Builds what is needed to check signed purchase data: an RSA public key parsed from
 * LicenseKeySource and a device id kept per install. createKeyPairInfo combines both into
 * KeyPairInfo, and verify then checks a SHA512withRSA signature over the given bytes with that
 * key.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import dralalio.launcher.util.SIException
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

internal object PurchaseJob {

    class KeyPairInfo(val publicKey: PublicKey, val deviceId: String)

    /**
     * Device id is a stored random UUID followed by the Android ID.
     */
    private fun getOrCreateInstallId(context: Context, preferences: SharedPreferences): String {
        /**
         * The random UUID is created only once and stored in preferences, so later calls return
         * the same prefix for this install.
         */
        var installId = preferences.getString("dralalio.launcher.key.srk3hJ8LmM", null)
        if (installId == null) {
            installId = UUID.randomUUID().toString()

            val editor = preferences.edit()
            editor.putString("dralalio.launcher.key.srk3hJ8LmM", installId)
            editor.apply()
        }

        /**
         * ANDROID_ID is read on every call rather than stored; if it is null, Kotlin string
         * concatenation appends the text "null".
         */
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return installId + androidId
    }

    fun createKeyPairInfo(context: Context, preferences: SharedPreferences): KeyPairInfo {
        return KeyPairInfo(parsePublicKey(LicenseKeySource.buildEncodedKey().toString()), getOrCreateInstallId(context, preferences))
    }

    @Throws(IOException::class)
    private fun parsePublicKey(key: String): PublicKey {
        return try {
            val decodedKey = Base64.decode(key, Base64.DEFAULT)
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }

    }

    @Throws(SIException::class)
    fun verify(key: PublicKey, signedData: ByteArray, signature: ByteArray): Boolean {
        return try {
            val signatureAlgorithm = "SHA512withRSA"
            val sig = Signature.getInstance(signatureAlgorithm)
            sig.initVerify(key)
            sig.update(signedData)
            // Returns false when the signature does not match; only key or signature-format
            // problems raise SIException.
            sig.verify(signature)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            throw SIException("Invalid key specification.")
        } catch (e: SignatureException) {
            throw SIException("Signature exception.")
        }
    }
}

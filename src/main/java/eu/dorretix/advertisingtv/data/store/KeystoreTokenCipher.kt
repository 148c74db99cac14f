/*
 * Encrypts and decrypts token bytes with AES-GCM, using a 256-bit key held in the Android keystore
 * under alias. The key is created on first use. encrypt emits the 12-byte IV followed by the
 * ciphertext and tag, which is exactly the layout decrypt splits apart.
 */
package eu.dorretix.advertisingtv.data.store

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM-Verschlüsselung über einen Schlüssel im AndroidKeyStore. */
class KeystoreTokenCipher(private val alias: String = "im_adtv_token_key") : TokenCipher {

    /**
     * The key is looked up on every call; if no secret-key entry exists under alias, a new one is
     * generated, limited to GCM without padding, for encryption and decryption.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The provider picks the IV at init; it must travel with the ciphertext, because decrypt
        // cannot derive it.
        val iv = cipher.iv               // GCM-typischer 12-Byte-IV
        require(iv.size == IV_LEN) { "Unerwartete IV-Länge ${iv.size}" }
        return iv + cipher.doFinal(plain)   // Layout: IV || Chiffrat+Tag
    }

    override fun decrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is taken from the first 12 bytes and the tag is expected to be 128 bits; altered
        // data or input shorter than 12 bytes makes init or doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, IV_LEN))
        return cipher.doFinal(data, IV_LEN, data.size - IV_LEN)
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_LEN = 12
    }
}

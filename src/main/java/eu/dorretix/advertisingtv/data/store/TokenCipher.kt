/*
 * Declares the device-side contract for turning token bytes into ciphertext and back. It holds no
 * state, so key handling and data format belong to each implementation. Callers see each failure
 * as one of the listed exceptions.
 */
package eu.dorretix.advertisingtv.data.store

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Ver- und Entschlüsseln des Tokens auf dem Gerät. */
interface TokenCipher {
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun encrypt(plain: ByteArray): ByteArray

    /**
     * decrypt declares the same exceptions as encrypt, so one catch block can cover both
     * directions.
     */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun decrypt(data: ByteArray): ByteArray
}

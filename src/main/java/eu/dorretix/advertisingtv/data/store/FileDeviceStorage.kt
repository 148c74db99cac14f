/*
 * Keeps each record from the storage contract in its own file under dir, and writes every file
 * through AtomicFile. Identity, pairing info and runtime state are stored as JSON. The token file
 * holds a one-byte format marker followed by either the cipher's output or raw UTF-8. Every public
 * method runs under one shared lock, so no read can interleave with another method's write.
 */
package eu.dorretix.advertisingtv.data.store

import android.util.AtomicFile
import eu.dorretix.advertisingtv.core.AppLog
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Dünne Implementierung von [DeviceStorage]: JSON per kotlinx.serialization,
 * Crash-sichere atomare Writes über [AtomicFile]; das Token wird über den
 * [TokenCipher] verschlüsselt abgelegt.
 */
class FileDeviceStorage(
    private val dir: File,
    private val cipher: TokenCipher,
) : DeviceStorage {

    /**
     * Files with extra fields still decode instead of being treated as unreadable.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val identityFile = AtomicFile(File(dir, "identity.json"))
    private val installFile = AtomicFile(File(dir, "install_id"))
    private val tokenFile = AtomicFile(File(dir, "token.bin"))
    private val pairingFile = AtomicFile(File(dir, "pairing.json"))
    private val runtimeFile = AtomicFile(File(dir, "runtime.json"))

    /**
     * synchronized is reentrant on the JVM, which saveIdentityOnce relies on when it calls
     * loadIdentity while already holding this lock.
     */
    private val lock = Any()

    override fun installId(): String = synchronized(lock) {
        // Trimmed, so a blank file counts as absent; an absent, unreadable or blank file gets a
        // fresh random UUID, which later calls read back.
        val existing = readBytes(installFile)?.toString(Charsets.UTF_8)?.trim()
        if (!existing.isNullOrEmpty()) return existing
        val fresh = UUID.randomUUID().toString()
        write(installFile, fresh.toByteArray(Charsets.UTF_8))
        fresh
    }

    override fun loadIdentity(): DeviceIdentity? = synchronized(lock) {
        val bytes = readBytes(identityFile) ?: return null
        val identity = decode(bytes, DeviceIdentity.serializer())
        // An undecodable file, or one with a blank deviceId or deviceKey, is renamed aside with a
        // millisecond suffix rather than deleted, so the next load sees no identity.
        if (identity == null || identity.deviceId.isBlank() || identity.deviceKey.isBlank()) {
            // Unlesbares Identitätsdokument beiseitelegen statt löschen.
            val preserved = File(dir, "identity.corrupt.${System.currentTimeMillis()}")
            identityFile.baseFile.renameTo(preserved)
            AppLog.e("Identitätsdatei unlesbar – aufbewahrt als ${preserved.name}")
            return null
        }
        identity
    }

    override fun saveIdentityOnce(identity: DeviceIdentity): DeviceIdentity = synchronized(lock) {
        // If the identity file is corrupt, this call moves it aside and returns null, so the new
        // identity is written in its place.
        val existing = loadIdentity()
        if (existing != null) {
            AppLog.w("Identität existiert bereits (${existing.deviceId}) – wird nicht überschrieben")
            return@synchronized existing
        }
        write(identityFile, json.encodeToString(DeviceIdentity.serializer(), identity).toByteArray(Charsets.UTF_8))
        identity
    }

    /**
     * The runtime file is not deleted, so runtime state outlives a reset of the device records.
     */
    override fun discardIdentity() = synchronized(lock) {
        identityFile.delete()
        installFile.delete()
        tokenFile.delete()
        pairingFile.delete()
    }

    override fun loadToken(): String? = synchronized(lock) {
        val raw = readBytes(tokenFile) ?: return null
        // An empty file has no format byte; otherwise the first byte decides how the remaining
        // bytes are read.
        if (raw.isEmpty()) return null
        val token = when (raw[0]) {
            FORMAT_ENCRYPTED ->
                try {
                    // The marker byte is dropped before decryption; if decryption fails the file
                    // is deleted, so later loads return null without trying again.
                    cipher.decrypt(raw.copyOfRange(1, raw.size)).toString(Charsets.UTF_8)
                } catch (e: Exception) {
                    AppLog.e("Token nicht entschlüsselbar – wird verworfen", e)
                    tokenFile.delete()
                    null
                }
            FORMAT_PLAIN -> String(raw, 1, raw.size - 1, Charsets.UTF_8)
            else -> null
        }
        // Unknown markers and blank tokens both read as no token.
        token?.takeIf { it.isNotBlank() }
    }

    override fun loadPairingInfo(): PairingInfo? = synchronized(lock) {
        readBytes(pairingFile)?.let { decode(it, PairingInfo.serializer()) }
    }

    override fun savePairing(token: String, info: PairingInfo) = synchronized(lock) {
        val plain = token.toByteArray(Charsets.UTF_8)
        val record = try {
            // With KeystoreTokenCipher the record is 1 marker byte, a 12-byte IV, the ciphertext
            // and a 16-byte tag; for a 20-byte token that gives 1 + 12 + 20 + 16 = 49 bytes.
            byteArrayOf(FORMAT_ENCRYPTED) + cipher.encrypt(plain)
        } catch (e: Exception) {
            AppLog.e("Keystore nicht nutzbar – Token wird unverschlüsselt gespeichert", e)
            byteArrayOf(FORMAT_PLAIN) + plain
        }
        // Pairing info is written before the token; if the token write throws, the exception
        // reaches the caller and the newly written pairing file remains.
        write(pairingFile, json.encodeToString(PairingInfo.serializer(), info).toByteArray(Charsets.UTF_8))
        write(tokenFile, record)
        Unit
    }

    override fun clearPairing() = synchronized(lock) {
        tokenFile.delete()
        pairingFile.delete()
    }

    override fun loadRuntime(): RuntimeState = synchronized(lock) {
        // A missing or undecodable file falls back to a default RuntimeState.
        readBytes(runtimeFile)?.let { decode(it, RuntimeState.serializer()) } ?: RuntimeState()
    }

    override fun saveRuntime(state: RuntimeState) = synchronized(lock) {
        // Ein fehlgeschlagener Write wird nur protokolliert; AtomicFile behält
        // die zuletzt vollständig geschriebene Datei.
        try {
            write(runtimeFile, json.encodeToString(RuntimeState.serializer(), state).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            AppLog.e("Laufzeitdaten nicht gespeichert", e)
        }
    }

    /**
     * A missing file is the normal nothing-stored case and is not logged; other read errors are
     * logged and also read as absent.
     */
    private fun readBytes(file: AtomicFile): ByteArray? = try {
        file.readFully()
    } catch (_: FileNotFoundException) {
        null
    } catch (e: Exception) {
        AppLog.e("Lesen fehlgeschlagen: ${file.baseFile.name}", e)
        null
    }

    private fun write(file: AtomicFile, bytes: ByteArray) {
        // The directory is created on the first write; finishWrite commits the bytes, and
        // failWrite abandons the write so the previous file stays, then the error is rethrown.
        dir.mkdirs()
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * Malformed JSON becomes null, so callers treat it like a missing record.
     */
    private fun <T> decode(bytes: ByteArray, serializer: KSerializer<T>): T? =
        try {
            json.decodeFromString(serializer, bytes.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }

    private companion object {
        const val FORMAT_PLAIN: Byte = 0
        const val FORMAT_ENCRYPTED: Byte = 1
    }
}

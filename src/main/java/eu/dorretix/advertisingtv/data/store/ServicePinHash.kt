package eu.dorretix.advertisingtv.data.store

import java.security.MessageDigest

/**
 * Einheitliche Hash-Bildung für den Service-PIN.
 *
 * Damit der Player den eingegebenen PIN gegen den gespeicherten Hash
 * prüfen kann, MUSS er exakt dasselbe Verfahren nutzen — deshalb
 * lebt die Hash-Bildung an genau EINER Stelle.
 *
 * Format: `sha256("$deviceId:$pin")` als Hex-Klein-String.
 */
object ServicePinHash {

    /**
     * SHA-256 über `"$deviceId:$pin"` (UTF-8), Hex-Klein.
     */
    fun of(deviceId: String, pin: String): String {
        // Hashing the device ID with the PIN ties the hash to one device, so the same PIN gives
        // different hashes on different devices.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$deviceId:$pin".toByteArray(Charsets.UTF_8))
        // "%02x" pads each byte to two digits, so the 32 digest bytes always give 64 characters,
        // e.g. 0x0a becomes "0a", not "a".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Zeitkonstanter Vergleich eines eingegebenen PIN mit dem gespeicherten
     * Hash. Der PIN wird dabei nicht im Klartext auf Gleichheit verglichen.
     */
    fun matches(deviceId: String, pin: String, stored: String): Boolean {
        val candidate = of(deviceId, pin).toByteArray(Charsets.UTF_8)
        val reference = stored.toByteArray(Charsets.UTF_8)
        // Runs in time independent of where the bytes differ. A stored hash that is uppercase or
        // padded with spaces never matches, so pass only values cleaned by normalize.
        return MessageDigest.isEqual(candidate, reference)
    }

    /**
     * Wertet einen vom Server gemeldeten Service-PIN-Hash aus.
     *
     * Gültig ist er nur als 64-stelliger Hex-SHA-256 — sonst wird er
     * verworfen.
     *
     * @return der bereinigte Hash oder null, wenn er fehlt bzw. ungültig ist.
     */
    fun normalize(value: String?): String? = value
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.matches(HEX64) }

    /** 64 lowercase Hex-Zeichen = SHA-256-Hex. */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
}

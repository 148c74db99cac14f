package eu.dorretix.advertisingtv.core

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Server-Uhr.
 *
 * Quelle ist [nowMillis] = Geräte-Wallclock + [offsetMs]. Offset und Zone
 * werden über [update] gesetzt.
 *
 * Offset und Zone liegen volatil.
 */
class ServerClock(
    private val wallClock: () -> Long = System::currentTimeMillis,
    zoneId: String = DEFAULT_ZONE,
    offsetMs: Long = 0,
) {
    /**
     * Offset and zone are separate volatile fields, so a reader may see one updated before the
     * other.
     */
    @Volatile
    var offsetMs: Long = offsetMs
        private set

    /** Wallclock des Geräts, ohne Offset. */
    fun wallNow(): Long = wallClock()

    /** Server-korrigierte Zeit in Millisekunden. */
    fun nowMillis(): Long = wallClock() + offsetMs

    @Volatile
    var zone: ZoneId = parseZone(zoneId) ?: ZoneId.of(DEFAULT_ZONE)
        private set

    fun now(): ZonedDateTime =
        Instant.ofEpochMilli(nowMillis()).atZone(zone)

    /** Wallclock-Zeitstempel, um den Offset korrigiert, sekundengenau im ISO-Format. */
    fun formatWall(wallMillis: Long): String =
        Instant.ofEpochMilli(wallMillis + offsetMs)
            .atZone(zone)
            .truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** Millisekunden-Version von [formatWall]. */
    fun formatWallMillis(wallMillis: Long): String =
        Instant.ofEpochMilli(wallMillis + offsetMs)
            .atZone(zone)
            .truncatedTo(ChronoUnit.MILLIS)
            .format(MILLIS_FORMAT)

    /**
     * Neuer Server-Zeitstempel samt Zonen-Info.
     *
     * Der Offset wird gegen die Mitte des Fensters zwischen Absenden und
     * Empfang gerechnet. Liefert true, wenn sich Zone oder Offset geändert haben.
     */
    fun update(
        serverTime: String?,
        timezone: String?,
        sentAtWall: Long,
        receivedAtWall: Long,
    ): Boolean {
        var changed = false
        timezone?.let { zoneStr ->
            parseZone(zoneStr)?.takeIf { it != zone }?.let {
                zone = it
                changed = true
            }
        }
        serverTime?.let { iso ->
            val serverMillis = try {
                OffsetDateTime.parse(iso).toInstant().toEpochMilli()
            } catch (e: Exception) {
                AppLog.w("server_time nicht lesbar: $iso")
                null
            } ?: return@let
            // Offset against the request midpoint. For example, sent 1000, received 1400, server
            // 5200 gives midpoint 1200 and offset 4000.
            val measured = serverMillis - (sentAtWall + receivedAtWall) / 2
            // Abweichungen bis zu einer Sekunde werden ignoriert.
            if (kotlin.math.abs(measured - offsetMs) > 1000) {
                // A skew over a minute is logged but still applied.
                if (kotlin.math.abs(measured) > 60_000) {
                    AppLog.w("Geräteuhr weicht um ${measured / 1000} s vom Server ab")
                }
                offsetMs = measured
                changed = true
            }
        }
        return changed
    }

    private fun parseZone(id: String): ZoneId? =
        try {
            ZoneId.of(id)
        } catch (e: Exception) {
            AppLog.w("Unbekannte Zeitzone: $id")
            null
        }

    companion object {
        const val DEFAULT_ZONE = "Europe/Berlin"
        // Feste Breite mit Millisekunden und Zonen-Offset.
        private val MILLIS_FORMAT = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        )
    }
}

package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Heartbeat zahtev: reportuje stanje uredjaja + ack-uje prethodne komande.
 */
@Serializable
data class HeartbeatRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("playlist_version") val playlistVersion: String?,
    @SerialName("playing_item") val playingItem: Int?,
    @SerialName("free_storage_mb") val freeStorageMb: Long,
    @SerialName("online_since") val onlineSince: String,
    /** ID-jevi komandi koje ova instanca potvrdjuje serveru. */
    @SerialName("acked_commands") val ackedCommands: List<String>? = null,
    // ── Rich advanced diagnostics ─────────────────────────────────────────────
    /** Trenutno stanje uredjaja */
    val state: String? = null,
    /** Sifra rasporednog bloka koji se trenutno reprodukuje */
    @SerialName("playing_schedule") val playingSchedule: Int? = null,
    /** Kanal iz rasporeda koji se trenutno reprodukuje */
    @SerialName("playing_channel") val playingChannel: String? = null,
    /** Poslednja greska u aplikaciji */
    @SerialName("last_error") val lastError: String? = null,
    /**
     * SHA-256 Service PIN-a podešenog na ovom tabletu.
     * Null kada service PIN nije setovan.
     */
    @SerialName("service_pin_sha256") val servicePinSha256: String? = null,
    // ── Clock diagnostic ──────────────────────────────────────────────────────
    /** Trenutno vreme na tabletu. */
    @SerialName("device_time") val deviceTime: String? = null,
    /** Tabletna vremenska zona (npr. "Europe/Belgrade"). */
    @SerialName("device_timezone") val deviceTimezone: String? = null,
    val action: String = "heartbeat",
)

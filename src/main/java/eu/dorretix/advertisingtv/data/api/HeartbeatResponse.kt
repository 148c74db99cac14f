/*
 * Models a heartbeat response body for kotlinx.serialization, where every field has a default so
 * keys missing from the JSON still decode.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The live and commands fields are kept as raw JsonElement values, leaving their structure for
 * other code to interpret, and commands becomes an empty list when absent.
 */
@Serializable
data class HeartbeatResponse(
    @SerialName("server_time") val serverTime: String? = null,
    val timezone: String? = null,
    @SerialName("playlist_version") val playlistVersion: String? = null,
    @SerialName("poll_seconds") val pollSeconds: Int? = null,
    val orientation: String? = null,
    val live: JsonElement? = null,
    val commands: List<JsonElement> = emptyList(),
    /** SHA-256 pin certifikátu. */
    @SerialName("service_pin_sha256") val servicePinSha256: String? = null,
    /** Aktuální versionCode ze serveru. */
    @SerialName("latest_version_code") val latestVersionCode: Int? = null,
)

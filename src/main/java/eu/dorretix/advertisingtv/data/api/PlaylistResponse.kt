/*
 * Describes a playlist JSON payload decoded with kotlinx.serialization, keeping idle, item,
 * schedule and foreign entries as untyped JSON trees.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only playlist_version is required; absent keys fall back to null or empty lists when decoding.
 */
@Serializable
data class PlaylistResponse(
    @SerialName("playlist_version") val playlistVersion: String,
    val timezone: String? = null,
    val orientation: String? = null,
    val idle: JsonElement? = null,
    @SerialName("slot_seconds") val slotSeconds: Int? = null,
    val items: List<JsonElement> = emptyList(),
    val schedules: List<JsonElement> = emptyList(),
    val foreign: JsonElement? = null,
)

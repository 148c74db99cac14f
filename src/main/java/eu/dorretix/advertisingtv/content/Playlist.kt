/*
 * Serializable model of a TV's playlist manifest; only playlist_version is required, since every
 * other field has a default when missing.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level wire model for a TV's playlist manifest.
 */
@Serializable
data class Playlist(
    @SerialName("playlist_version") val version: String,
    val timezone: String? = null,
    val orientation: String? = null,
    val idle: IdleConfig = IdleConfig(),
    @SerialName("slot_seconds") val slotSeconds: Int = DEFAULT_SLOT_SECONDS,
    val items: List<MediaItem> = emptyList(),
    val schedules: List<Schedule> = emptyList(),
    val foreign: Foreign = Foreign(),
) {
    /**
     * Linear scan: with duplicate ids the earliest item wins, and null means no match.
     */
    fun item(id: Int): MediaItem? = items.firstOrNull { it.id == id }

    companion object {
        /**
         * Used when the manifest omits slot_seconds.
         */
        const val DEFAULT_SLOT_SECONDS = 60
    }
}

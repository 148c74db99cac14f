package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Zeitplan der Playlist: Wochentage (1 = Montag … 7 = Sonntag), Fenster [start]–[end]
 * ("HH:mm", gleich = ganztägig, start > end = über Mitternacht), optionale Gültigkeit und eine
 * Zeitleiste im Modus "free" oder "slots". Die höchste [priority] gewinnt.
 */
@Serializable
data class Schedule(
    val id: Int,
    val priority: Int = 0,
    val days: List<Int> = emptyList(),
    val start: String,
    val end: String,
    @SerialName("valid_from") val validFrom: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    val mode: String = "free",
    /** Schleifenlänge in Sekunden. */
    val length: Int = 0,
    val timeline: List<TimelineEntry> = emptyList(),
)

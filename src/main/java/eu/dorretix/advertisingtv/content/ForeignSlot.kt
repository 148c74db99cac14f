package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Fremd-Slot: die Einträge einer Kampagne eines Fremdkunden, relativ zum Slot-Beginn,
 * optional nur zwischen [validFrom] und [validUntil] (ISO-Datum) gültig.
 */
@Serializable
data class ForeignSlot(
    val campaign: Int,
    @SerialName("valid_from") val validFrom: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    val entries: List<TimelineEntry> = emptyList(),
)

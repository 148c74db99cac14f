/*
 * Serializable timeline slot placing an item at a start for a duration.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.Serializable

@Serializable
data class TimelineEntry(
    val item: Int,
    val start: Int,
    val duration: Int
) {
    /**
     * Getter without a backing field, so kotlinx.serialization leaves it out; start 5 plus
     * duration 10 gives 15.
     */
    val end: Int get() = start + duration
}

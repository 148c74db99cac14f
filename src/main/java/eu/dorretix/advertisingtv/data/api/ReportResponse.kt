/*
 * Reply to a report, with accepted and duplicate counts plus rejected items.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to zero or an empty list.
 */
@Serializable
data class ReportResponse(
    val accepted: Int = 0,
    val duplicates: Int = 0,
    val rejected: List<String> = emptyList(),
)

/*
 * Pairs a ReportEntry with a Long as one kotlinx-serializable value.
 */
package eu.dorretix.advertisingtv.report

import eu.dorretix.advertisingtv.data.api.ReportEntry
import kotlinx.serialization.Serializable

@Serializable
internal data class Stored(val t: Long, val e: ReportEntry)

/*
 * Serializable request body carrying one device's batch of report entries.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If not given, dropped is null and action is "report".
 */
@Serializable
data class ReportRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("app_version") val appVersion: String,
    val entries: List<ReportEntry>,
    val dropped: Int? = null,
    val action: String = "report",
)

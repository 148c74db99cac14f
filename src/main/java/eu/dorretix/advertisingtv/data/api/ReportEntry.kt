package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись отчёта для API. */
@Serializable
data class ReportEntry(
    val id: String,
    val item: Int,
    val source: String,
    val schedule: Int? = null,
    val campaign: Int? = null,
    @SerialName("started_at") val startedAt: String,
    val duration: Int,
    val completed: Boolean,
    /** Версия плейлиста, к которой относится запись. */
    @SerialName("playlist_version") val playlistVersion: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
)

/*
 * Models an update-check reply for kotlinx.serialization, so missing keys decode to defaults
 * rather than failing.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * update falls back to false, and every other field to null, so callers must null-check them.
 */
@Serializable
data class CheckUpdateResponse(
    val update: Boolean = false,
    @SerialName("version_code") val versionCode: Int? = null,
    @SerialName("version_name") val versionName: String? = null,
    @SerialName("file_url") val fileUrl: String? = null,
    val size: Long? = null,
    val sha256: String? = null
)

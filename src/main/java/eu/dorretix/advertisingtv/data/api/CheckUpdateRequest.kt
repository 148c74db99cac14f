/*
 * Serializable body of an update-check call: app id, version code and optional device id, sent
 * with snake_case keys and a default action.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckUpdateRequest(
    @SerialName("app_id")
    val appId: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("device_id") val deviceId: String? = null,
    val action: String = "check_update",
)

/*
 * Models the device registration request body serialized with kotlinx.serialization.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * installId defaults to null and action to register when not supplied.
 */
@Serializable
data class RegisterRequest(
    @SerialName("app_version") val appVersion: String,
    @SerialName("version_code") val versionCode: Int,
    val device: DeviceInfo,
    @SerialName("install_id") val installId: String? = null,
    val action: String = "register",
)

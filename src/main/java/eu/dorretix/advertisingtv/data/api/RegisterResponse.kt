/*
 * Models the decoded registration reply, mapping snake_case JSON keys to properties.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceId and deviceKey must be present; the other two fields become null when absent.
 */
@Serializable
data class RegisterResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_key") val deviceKey: String,
    @SerialName("poll_seconds") val pollSeconds: Int? = null,
    @SerialName("service_pin_sha256") val servicePinSha256: String? = null,
)

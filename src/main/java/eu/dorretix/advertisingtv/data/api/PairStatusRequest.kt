package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Request body for the "pair_status" action. Carries the device_id together with its
// device_key, plus an optional service_pin_sha256 that is omitted when null.
@Serializable
internal data class PairStatusRequest(
    @SerialName("device_id")
    val deviceId: String,
    @SerialName("device_key")
    val deviceKey: String,
    @SerialName("service_pin_sha256")
    val servicePinSha256: String? = null,
    val action: String = "pair_status",
)

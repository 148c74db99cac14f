package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Response to the "pair_status" action. Every field is optional; `linked` defaults to false
// and the rest to null.
@Serializable
data class PairStatusResponse(
    val linked: Boolean = false,
    val token: String? = null,
    @SerialName("device_name")
    val deviceName: String? = null,
    val customer: String? = null,
    @SerialName("poll_seconds")
    val pollSeconds: Int? = null,
    @SerialName("service_pin_sha256")
    val servicePinSha256: String? = null,
)

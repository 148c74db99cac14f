/*
 * Serializable record of the device's make, model, Android version and screen size.
 */
package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails whenever a key is absent.
 */
@Serializable
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val android: String,
    @SerialName("screen_w") val screenW: Int,
    @SerialName("screen_h") val screenH: Int
)

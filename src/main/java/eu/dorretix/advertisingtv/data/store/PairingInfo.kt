/*
 * Serializable pairing record; both fields default to null, so decoding accepts missing keys.
 */
package eu.dorretix.advertisingtv.data.store

import kotlinx.serialization.Serializable

@Serializable
data class PairingInfo(
    val deviceName: String? = null,
    val customer: String? = null
)

package eu.dorretix.advertisingtv.data.store

import kotlinx.serialization.Serializable

/**
 * Persistierter Identitäts-Datensatz des Geräts: wird einmal gespeichert und
 * von [DeviceStorage.saveIdentityOnce] nicht überschrieben.
 */
@Serializable
data class DeviceIdentity(
    val deviceId: String,
    val deviceKey: String,
)

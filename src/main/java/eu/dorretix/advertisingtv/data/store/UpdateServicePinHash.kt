package eu.dorretix.advertisingtv.data.store

import eu.dorretix.advertisingtv.core.AppLog

/**
 * Übernimmt einen vom Server gemeldeten Service-PIN-Hash behutsam.
 *
 * - `null` (Feld fehlt) → unverändert lassen, alten Hash behalten.
 * - gültiger Hash → übernehmen.
 * - ungültig/kein 64-Hex → verwerfen, bestehenden Hash NICHT überschreiben.
 */
fun DeviceStorage.updateServicePinHash(value: String?) {
    // A null or invalid value returns here, before storage is read, so the stored hash stays
    // untouched.
    val hash = ServicePinHash.normalize(value) ?: return
    val current = loadRuntime()
    // An unchanged hash skips the write and the log line.
    if (current.servicePinSha256 == hash) return
    saveRuntime(current.copy(servicePinSha256 = hash))
    AppLog.i("Service-PIN vom Server übernommen")
}

/*
 * Declares where the device's records persist across restarts: a device identity written at most
 * once, a stable install ID, a pairing token stored together with its pairing info, and the
 * runtime state.
 */
package eu.dorretix.advertisingtv.data.store

/**
 * Persistenzport: Geräteidentität (einmalig), Install-ID, Pairing-Token und
 * Pairing-Info sowie Laufzeitdaten über Neustarts hinweg.
 */
interface DeviceStorage {

    /**
     * Null means no usable identity, so the caller may create one and hand it to saveIdentityOnce.
     */
    fun loadIdentity(): DeviceIdentity?

    /**
     * Speichert die **einmal** erzeugte Identität (atomar, persistent). Existiert
     * bereits eine Identität, bleibt sie unverändert (kein Überschreiben)
     * und die bestehende wird zurückgegeben.
     */
    fun saveIdentityOnce(identity: DeviceIdentity): DeviceIdentity

    /**
     * Verwirft die Gerätedatensätze: Identität, Install-ID, Token und Pairing.
     */
    fun discardIdentity()

    /** Eine stabile Install-ID; wird beim ersten Aufruf erzeugt und gespeichert. */
    fun installId(): String

    fun loadToken(): String?

    fun loadPairingInfo(): PairingInfo?

    fun savePairing(token: String, info: PairingInfo)

    fun clearPairing()

    fun loadRuntime(): RuntimeState

    fun saveRuntime(state: RuntimeState)
}

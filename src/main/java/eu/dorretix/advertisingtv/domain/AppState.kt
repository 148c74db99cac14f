package eu.dorretix.advertisingtv.domain

/** Der aktuelle Zustand der App. */
sealed interface AppState {
    /** Start, noch nichts bekannt. */
    data object Starting : AppState

    /** Keine Identität vorhanden, Registrierung läuft oder scheiterte. */
    data class Registering(val problem: Problem? = null) : AppState

    /** Identität vorhanden, aber Koppeln steht aus. */
    data class Pairing(val deviceId: String, val problem: Problem? = null) : AppState

    /** Das Gerät ist deaktiviert. */
    data class Disabled(val deviceId: String) : AppState

    /** Gekoppelt. Normalbetrieb. */
    data class Paired(
        val deviceId: String,
        val deviceName: String?,
        val customer: String?,
        val online: Boolean = true,
    ) : AppState
}

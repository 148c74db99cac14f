package eu.dorretix.advertisingtv.update

/**
 * Stav auto-aktualizácie.
 */
sealed interface UpdateState {
    /** Nič sa nedeje. */
    data object Idle : UpdateState

    /** Stiahnutie novej verzie. [bytesTotal] = null, ak celková veľkosť nie je známa. */
    data class Downloading(
        val versionName: String,
        val bytesDone: Long,
        val bytesTotal: Long?,
    ) : UpdateState

    /** Inštalácia novej verzie. */
    data class Installing(val versionName: String) : UpdateState

    /** Inštalácia čaká na potvrdenie používateľom. */
    data class NeedsConfirm(val versionName: String) : UpdateState

    /** true počas sťahovania a inštalácie. */
    val blocksScreen: Boolean get() = this is Downloading || this is Installing
}

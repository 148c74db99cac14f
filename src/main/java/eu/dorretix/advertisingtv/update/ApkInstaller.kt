package eu.dorretix.advertisingtv.update

import java.io.File

/** Installs an APK. */
interface ApkInstaller {
    /**
     * Sealed, so a when over an install result must cover all three outcomes without an else
     * branch.
     */
    sealed interface InstallResult {
        data object Success : InstallResult
        /** The install needs a confirmation before it can finish. */
        data object NeedsConfirm : InstallResult
        data class Failed(val reason: String) : InstallResult
    }

    /** Install [apk]. */
    suspend fun install(apk: File): InstallResult

    /** Whether an install still waits for the user's confirmation. */
    fun hasPendingConfirm(): Boolean

    /**
     * Verify [apk] against [expectedVersionCode]. Returns null if OK, else a human reason.
     */
    fun verify(apk: File, expectedVersionCode: Int): String?
}

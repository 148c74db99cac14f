package eu.dorretix.advertisingtv.update

import eu.dorretix.advertisingtv.content.DownloadResult
import eu.dorretix.advertisingtv.content.MediaDownloader
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.data.api.ApiResult
import eu.dorretix.advertisingtv.data.api.CheckUpdateRequest
import eu.dorretix.advertisingtv.data.api.CheckUpdateResponse
import eu.dorretix.advertisingtv.data.api.SignageApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File

/**
 * Pull-basiertes App-Update für kioskisierte Geräte.
 *
 * Fragt `check_update` periodisch ab (erster Check nach spätestens 30 s, danach
 * stündlich bzw. nach Fehlern frühestens nach `retry_after_seconds`, mind. 600 s,
 * oder sofort auf Anforderung). Bei `update == true` wird eine neuere APK geladen,
 * per SHA-256 und Größe geprüft, verifiziert und installiert. Eine gescheiterte
 * Version wird 6 h lang nicht erneut versucht.
 */
class UpdateManager(
    private val api: SignageApi,
    private val downloader: MediaDownloader,
    private val dir: File,
    private val installer: ApkInstaller,
    private val appId: String,
    private val currentVersionCode: Int,
    private val token: () -> String?,
    private val deviceId: () -> String?,
    private val onError: (String) -> Unit,
    /** HTTPS-Pflicht für die Download-URL. */
    private val requireHttps: Boolean,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    val isUpdating: Boolean get() = _state.value.blocksScreen

    /**
     * CONFLATED collapses any number of requests into one pending trigger, and trySend never
     * suspends.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)

    private var failedVersion: Int? = null
    private var failedAtMs: Long = 0L
    private var lastAttemptMs: Long = 0L

    fun requestCheck() { trigger.trySend(Unit) }

    /**
     * Server-Hinweis auf eine (evtl. unbekannte) neueste Version. Stößt einen Check an,
     * außer die gemeldete Version ist nicht neuer als die installierte, es läuft schon
     * ein Update, die Version ist innerhalb der 6-h-Sperre bereits gescheitert oder der
     * letzte Versuch liegt weniger als [HINT_MIN_GAP_MS] zurück.
     */
    fun onServerHint(latestVersionCode: Int?) {
        // A hint with no version code passes this filter and the failed-version filter, so only
        // the state and rate limit apply.
        if (latestVersionCode != null && latestVersionCode <= currentVersionCode) return // nicht neuer → kein Check
        if (_state.value !is UpdateState.Idle) return     // schon ein Update (nie parallel)
        if (latestVersionCode != null && latestVersionCode == failedVersion &&
            nowMs() - failedAtMs < FAILED_RETRY_MS
        ) return
        // lastAttemptMs starts at 0, so with a wall clock the first hint is never throttled.
        if (nowMs() - lastAttemptMs < HINT_MIN_GAP_MS) return // Spam-Schutz
        requestCheck()
    }

    suspend fun run() {
        // Settle-Wartezeit; ein On-Demand-Check beendet sie vorzeitig.
        withTimeoutOrNull(FIRST_CHECK_DELAY_MS) { trigger.receive() }
        var delayMs = checkOnce()
        while (true) {
            withTimeoutOrNull(delayMs) { trigger.receive() }   // Intervall ODER sofort
            delayMs = checkOnce()
        }
    }

    /** Einmaliger `check_update`; liefert die Wartezeit bis zum nächsten Check. */
    suspend fun checkOnce(): Long {
        // Während auf Bestätigung gewartet wird: kein erneutes check_update / kein Re-Download.
        if (_state.value is UpdateState.NeedsConfirm) {
            if (installer.hasPendingConfirm()) return CHECK_INTERVAL_MS
            // Abgelehnt oder gescheitert: der Dialog ist weg, es wird wieder geprüft.
            _state.value = UpdateState.Idle
        }
        lastAttemptMs = nowMs()
        val body = CheckUpdateRequest(appId, currentVersionCode, deviceId())
        return when (val res = api.checkUpdate(token(), body)) {
            is ApiResult.Ok -> if (res.value.update) apply(res.value) else CHECK_INTERVAL_MS
            is ApiResult.Error -> {
                AppLog.w("check_update: Fehler ${res.code} (HTTP ${res.httpStatus})")
                // Server retry hints can only lengthen the wait. For example, 1200 s gives
                // 1_200_000 ms, while 30 s or no value falls back to RETRY_MS (600_000 ms).
                maxOf(RETRY_MS, (res.retryAfterSeconds ?: 0) * 1000L)
            }
            is ApiResult.NetworkFailure -> RETRY_MS
        }
    }

    suspend fun apply(info: CheckUpdateResponse): Long {
        val version = info.versionCode
        val url = info.fileUrl?.toHttpUrlOrNull()
        // Case and surrounding whitespace are normalised first. Anything that is not 64 hex digits
        // becomes null and counts as an invalid response.
        val sha = info.sha256?.trim()?.lowercase()?.takeIf { SHA256.matches(it) }
        // A size of zero or less is treated as missing.
        val size = info.size?.takeIf { it > 0 }
        val name = info.versionName?.takeIf { it.isNotBlank() } ?: version?.toString().orEmpty()

        // 1. version_code ist Pflicht & muss neuer sein — sonst ohne Fail-State und Retry-Sperre ignorieren.
        if (version == null || version <= currentVersionCode) return CHECK_INTERVAL_MS
        // 2. Artefakt-Metadaten Pflicht; sonst Fehler + Retry-Sperre.
        if (url == null || sha == null || size == null) return fail(version, "update_invalid_response")
        if (requireHttps && !url.isHttps) return fail(version, "update_not_https")
        // The block is checked only after validation, so an invalid or non-HTTPS response fails
        // again and restarts the 6 h window on each check.
        if (version == failedVersion && nowMs() - failedAtMs < FAILED_RETRY_MS) return CHECK_INTERVAL_MS

        dir.mkdirs()
        val dest = File(dir, "update-$version.apk")
        // Alle Dateien außer der APK dieser Version löschen (ältere Updates).
        dir.listFiles()?.filterNot { it.name.startsWith("update-$version.apk") }?.forEach { it.delete() }

        // 3. Download + SHA-256 + Größe.
        AppLog.i("Update $name ($version) wird geladen")
        _state.value = UpdateState.Downloading(name, 0, size)
        // An existing file is reused when only its length matches. The hash is not rechecked here,
        // so installer.verify is the next gate.
        val res = if (dest.exists() && dest.length() == size) {
            DownloadResult.Ok
        } else {
            // When the total is unknown, progress is reported against the declared size.
            downloader.download(url.toString(), dest, size, sha, null) { got, total ->
                _state.value = UpdateState.Downloading(name, got, total ?: size)
            }
        }
        when (res) {
            DownloadResult.Ok -> Unit
            is DownloadResult.Retry -> {
                // Netz-Glitch: Artefakt bleibt, keine Retry-Sperre.
                _state.value = UpdateState.Idle
                AppLog.w("Update-Download unterbrochen: ${res.reason}")
                onError("update_download: ${res.reason}")
                // The partial file is kept and no block is set, so the next attempt follows after
                // RETRY_MS.
                return RETRY_MS
            }
            DownloadResult.NoSpace -> return fail(version, "update_no_space")
            DownloadResult.NotFound -> return fail(version, "update_not_found")
            is DownloadResult.Rejected -> return fail(version, "update_http_${res.httpStatus}")
            is DownloadResult.Corrupt -> return fail(version, "update_corrupt: ${res.reason}")
        }

        // 4. APK verifizieren (u. a. gegen den gemeldeten version_code).
        _state.value = UpdateState.Installing(name)
        // A non-null result is the rejection reason.
        installer.verify(dest, version)?.let {
            dest.delete()                                             // Artefakt droppen
            return fail(version, "update_rejected: $it")
        }

        AppLog.i("Update $name wird installiert")
        when (val inst = installer.install(dest)) {
            ApkInstaller.InstallResult.Success -> {
                // Auf den Neustart durch das System warten.
                AppLog.i("Update $name installiert – Neustart")
                // This is reached only if the process survives the wait. The state then returns to
                // Idle for the next hourly check.
                delay(AFTER_INSTALL_WAIT_MS)
                _state.value = UpdateState.Idle
                return CHECK_INTERVAL_MS
            }
            ApkInstaller.InstallResult.NeedsConfirm -> {
                // Kein Device Owner → Installation muss im System-Dialog bestätigt werden.
                AppLog.w("Update $name braucht Bestätigung (kein Device Owner)")
                onError("update_needs_confirm")
                _state.value = UpdateState.NeedsConfirm(name)
                // The state stays NeedsConfirm while the confirmation is pending. checkOnce then
                // returns the hourly interval without calling the server, and onServerHint drops
                // hints because the state is not Idle.
                return CHECK_INTERVAL_MS                              // kein Re-Check währenddessen
            }
            is ApkInstaller.InstallResult.Failed -> {
                // Artefakt löschen + Retry-Sperre.
                dest.delete()
                return fail(version, "update_failed: ${inst.reason}")
            }
        }
    }

    /**
     * Every failure waits the full hour rather than RETRY_MS, and the same version stays blocked
     * for FAILED_RETRY_MS.
     */
    private fun fail(versionCode: Int, reason: String): Long {
        AppLog.e("Update $versionCode: $reason")
        failedVersion = versionCode
        failedAtMs = nowMs()
        _state.value = UpdateState.Idle
        onError(reason)
        return CHECK_INTERVAL_MS
    }

    companion object {
        /** Erster Check spätestens nach 30 s. */
        const val FIRST_CHECK_DELAY_MS = 30_000L
        const val CHECK_INTERVAL_MS = 3_600_000L   // reguläres Prüfintervall (60 min)
        const val FAILED_RETRY_MS = 21_600_000L    // 6 h Retry-Sperre für eine gescheiterte Version
        const val AFTER_INSTALL_WAIT_MS = 60_000L   // Wartezeit nach erfolgreicher Installation
        const val HINT_MIN_GAP_MS = 300_000L //min. 5 minuten (Rate Limit)
        /** Mindest-Wartezeit nach Fehlern (600 s). */
        const val RETRY_MS = 600_000L
        private val SHA256 = Regex("^[0-9a-f]{64}$")
    }
}

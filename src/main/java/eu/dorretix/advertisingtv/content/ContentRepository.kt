package eu.dorretix.advertisingtv.content

import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.core.Backoff
import eu.dorretix.advertisingtv.data.api.ApiErrorCode
import eu.dorretix.advertisingtv.data.api.ApiResult
import eu.dorretix.advertisingtv.data.api.SignageApi
import eu.dorretix.advertisingtv.data.api.apiJson
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.sync.ConnectionStatus
import eu.dorretix.advertisingtv.sync.ContentSync
import eu.dorretix.advertisingtv.sync.SessionListener
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Synchronisiert Playlist + Dateien. App-Start, neue Version und ein
 * manueller Reload loesen je einen Lauf aus. Mehrere Trigger, die waehrend eines
 * Laufs ankommen, verdichten wir zu einem Folge-Lauf.
 */
class ContentRepository(
    private val api: SignageApi,
    private val downloader: MediaDownloader,
    private val dir: File,
    private val freeBytes: () -> Long,
    // Wartezeit im Status "deaktiviert" bis zum naechsten Pollen.
    private val retryPollMs: Long = 60_000,
) : ContentSync {

    private val mediaDir = File(dir, "media")
    private val playlistFile = File(dir, "playlist.json")

    private val _active = MutableStateFlow<ActiveContent?>(null)
    val active: StateFlow<ActiveContent?> = _active.asStateFlow()
    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()
    private val _lowStorage = MutableStateFlow(false)
    /** Wahr, solange weniger als der Download-Puffer frei ist. */
    val lowStorage: StateFlow<Boolean> = _lowStorage.asStateFlow()

    /**
     * CONFLATED keeps at most one pending signal, so any number of triggers during a run collapse
     * into a single follow-up run, and trySend never suspends.
     */
    private val wakeUp = Channel<Unit>(Channel.CONFLATED)

    // Einmal-Signal von clearCache(); geleert wird erst im naechsten Lauf
    // in syncUntilDone.
    private val clearCacheRequested = AtomicBoolean(false)

    /**
     * Laedt die zuletzt gespeicherte Playlist beim App-Start. Ein
     * unlesbar gewordener Spiegel wird verworfen.
     */
    fun loadPersisted() {
        val persisted = try {
            // This return leaves loadPersisted without publishing anything.
            if (!playlistFile.exists()) return
            apiJson.decodeFromString(Playlist.serializer(), playlistFile.readText())
        } catch (e: Exception) {
            AppLog.w(
                "Gespeicherte Playlist unlesbar – wird verworfen " +
                    "(${e.javaClass.simpleName}: ${e.message?.take(120)})",
            )
            // The unreadable mirror is deleted so it is not parsed again on the next start.
            playlistFile.delete()
            return
        }
        publish(persisted)
        AppLog.i(
            "Gespeicherte Playlist ${persisted.version} geladen " +
                "(${_active.value?.files?.size} Dateien)",
        )
    }

    override fun activePlaylistVersion(): String? = _active.value?.playlist?.version

    /** Wahr, solange der aktive Lauf Dateien aus dem Netz holt. */
    override fun isDownloading(): Boolean = _syncState.value is SyncState.Downloading

    override fun onServerPlaylistVersion(version: String) {
        // Written before the check so the running sync picks up the new version even when no
        // wake-up is sent.
        latestServerVersion = version
        // Schon sichtbar ist Ruhe; waehrend eines laufenden Abrufs genuegt der
        // Versionsmerker – der aktive Lauf prueft ihn zwischen den Downloads.
        if (version != activePlaylistVersion() && version != syncingVersion) {
            wakeUp.trySend(Unit)
        }
    }

    /** Manuelles Neuladen: stoesst einen Lauf an. */
    override fun reload() { wakeUp.trySend(Unit) }

    /**
     * Manuelles "Cache leeren": wird nur vorgemerkt und im naechsten Lauf
     * ausgefuehrt.
     */
    override fun clearCache() {
        clearCacheRequested.set(true)
        wakeUp.trySend(Unit)
    }

    /**
     * Vergessen: Spiegel, Dateien und Versionsmerker.
     */
    override fun clearAll() {
        _active.value = null
        _syncState.value = SyncState.Idle
        latestServerVersion = null
        syncingVersion = null
        playlistFile.delete()
        mediaDir.deleteRecursively()
        AppLog.i("Alle Inhalte gelöscht")
    }

    /**
     * Stoesst bei jedem Trigger einen Lauf an, bis diese Sitzung endet (Cancel).
     */
    override suspend fun runSession(identity: DeviceIdentity, token: String, listener: SessionListener) {
        // Gibt es noch nichts zu zeigen, den ersten Lauf direkt anstossen.
        if (_active.value == null) wakeUp.trySend(Unit)
        // Each signal runs syncUntilDone to completion before the next is taken. Triggers sent in
        // the meantime wait in the conflated channel as one run.
        for (ignored in wakeUp) {
            syncUntilDone(identity, token, listener)
        }
    }

    private suspend fun syncUntilDone(identity: DeviceIdentity, token: String, listener: SessionListener) {
        val backoff = Backoff()
        while (true) {
            // Vorgemerktes Cache-Leeren hier im Lauf ausfuehren
            if (clearCacheRequested.getAndSet(false)) {
                AppLog.i("Cache wird geleert")
                mediaDir.deleteRecursively()
                // Republishing drops the deleted files from the active file map while keeping the
                // playlist.
                _active.value?.playlist?.let { p -> publish(p) }
            }
            when (syncOnce(identity, token)) {
                Outcome.DONE -> { _syncState.value = SyncState.Idle; return }
                Outcome.RETRY -> {
                    // A fresh Backoff per syncUntilDone, so the delays grow only across retries
                    // within one run.
                    val wait = backoff.nextDelayMs()
                    _syncState.value = SyncState.Waiting("retry")
                    delay(wait)
                }
                // A restart is not a failure, so the retry delay starts over from the beginning.
                Outcome.RESTART -> backoff.reset()
                // Nicht mehr gekoppelt: melden und bis zum Abbruch warten.
                Outcome.UNPAIRED -> { listener.onUnpaired(); awaitCancellation() }
                    // Deaktiviert: melden und nach retryPollMs erneut nachfragen
                    Outcome.DISABLED -> {
                        listener.onConnectionStatus(ConnectionStatus.DISABLED)
                        _syncState.value = SyncState.Waiting("device_disabled")
                        // A fixed interval with no backoff, then the loop asks the server again.
                        delay(retryPollMs)
                    }
            }
        }
    }

    /** Neueste Version, die uns der Server bislang gemeldet hat. */
    @Volatile private var latestServerVersion: String? = null

    /** Version, deren Dateien gerade geholt werden. */
    @Volatile private var syncingVersion: String? = null

    private suspend fun syncOnce(identity: DeviceIdentity, token: String): Outcome {
        _syncState.value = SyncState.Fetching
        val response = api.getPlaylist(token, identity.deviceId)
        if (response is ApiResult.NetworkFailure) {
            AppLog.w("get_playlist: kein Netz", response.cause)
            return Outcome.RETRY
        }
        if (response is ApiResult.Error) {
            if (response.code == ApiErrorCode.UNPAIRED) return Outcome.UNPAIRED
            if (response.code == ApiErrorCode.DEVICE_DISABLED) return Outcome.DISABLED
            AppLog.w("get_playlist: Fehler ${response.code} (HTTP ${response.httpStatus})")
            return Outcome.RETRY
        }

        val playlist = PlaylistParser.parse((response as ApiResult.Ok).value)
        syncingVersion = playlist.version
        // The fetched version is the server's newest: a version reported before the fetch is stale,
        // and one reported while it ran has already queued the next run.
        latestServerVersion = playlist.version
        try {

        // Erst alles holen, dann umschalten. Fehlschlag laesst die alte Version
        // aktiv; ein erneuter Lauf bekommt jede schon geladene Datei geschenkt.
        val downloads = downloadsFor(playlist)
        val skipped = mutableSetOf<Int>()
        var onDiskFull = false
        for ((index, download) in downloads.withIndex()) {
            // File names carry the sha256 prefix, or size plus URL hash, so an existing target
            // counts as complete for this content.
            if (download.target.exists()) continue
            // Zwischen den Dateien pruefen, ob schon eine neuere Version
            // gemeldet wurde; dann den Abruf neu starten.
            val latest = latestServerVersion
            // Checked only before a file that is not yet on disk, so files already present never
            // cause a restart.
            if (latest != null && latest != playlist.version) {
                AppLog.i("Neuere Playlist $latest gemeldet – Abruf wird neu gestartet")
                // The finally block clears syncingVersion. syncUntilDone then fetches the playlist
                // again at once, without delay.
                return Outcome.RESTART
            }
            val result = downloadWithChecks(download, index, downloads.size, playlist, token)
            when (result) {
                DownloadResult.Ok -> Unit
                DownloadResult.NotFound, is DownloadResult.Rejected,
                is DownloadResult.Corrupt, DownloadResult.NoSpace -> {
                    AppLog.w("Inhalt ${download.itemId ?: "idle"} übersprungen: $result")
                    // Die URL steht; eine fehlende Datei macht nur diesen einen
                    // Inhalt kaputt, nicht die ganze Sendung
                    download.itemId?.let { skipped += it }
                    // Skipped items do not stop activation. publish leaves them out of the file
                    // map because their files are missing.
                    if (result == DownloadResult.NoSpace) onDiskFull = true
                }
                is DownloadResult.Retry -> {
                    // Verbindungsabbruch: kein defekter Inhalt, also bleibt er
                    // Teil der Playlist – beim naechsten Mal werden die Dateien,
                    // die schon auf der Box liegen, gar nicht erst neu geholt.
                    AppLog.w("Download ${download.itemId ?: "idle"} unterbrochen: ${result.reason}")
                    // Returns before activate, so the previous playlist stays active.
                    return Outcome.RETRY
                }
            }
        }

        activate(playlist, onDiskFull)
        if (skipped.isNotEmpty()) {
            AppLog.w("Playlist ${playlist.version} aktiv, übersprungen: $skipped")
        }
        return Outcome.DONE
        } finally {
            // Egal wie der Abruf ausgegangen ist: ohne Zurücksetzen würde der
            // dann veraltete Stand jeden späteren Pull stillhalten.
            syncingVersion = null
        }
    }

    /**
     * Prueft vorab den freien Platz und versucht einen als beschaedigt
     * gemeldeten Download bis zu MAX_CORRUPT_ATTEMPTS Mal.
     */
    private suspend fun downloadWithChecks(
        d: Download, index: Int, count: Int, playlist: Playlist, token: String,
    ): DownloadResult {
        // Zu wenig Platz: erst nicht mehr benoetigte Dateien aufraeumen,
        // dann erneut pruefen.
        if (d.size != null && !hasSpaceFor(d.size)) {
            // Keeps the files of the current active playlist too, so freeing space never removes
            // what is on screen.
            val keep = filesOf(playlist) + filesOf(_active.value?.playlist)
            cleanup(keep)
            if (!hasSpaceFor(d.size)) { _lowStorage.value = true; return DownloadResult.NoSpace }
        }

        var lastResult: DownloadResult = DownloadResult.Ok
        // Only Corrupt leads to a second attempt. Every other result is returned at once. After
        // two Corrupt results, the last one is returned.
        repeat(MAX_CORRUPT_ATTEMPTS) {
            _syncState.value = SyncState.Downloading(index + 1, count, 0, d.size)
            val result = downloader.download(d.url, d.target, d.size, d.sha256, token) { got, total ->
                _syncState.value = SyncState.Downloading(index + 1, count, got, total ?: d.size)
            }
            if (result == DownloadResult.NoSpace) _lowStorage.value = true
            if (result !is DownloadResult.Corrupt) return result
            lastResult = result
        }
        return lastResult
    }

    /**
     * MIN_FREE_BYTES is 200 MiB. With 1024 MiB free and a 900 MiB file, 124 MiB would remain, so
     * there is not enough space.
     */
    private fun hasSpaceFor(bytes: Long): Boolean =
        freeBytes() - bytes >= MIN_FREE_BYTES

    /** Speichert die Playlist, macht sie aktiv und raeumt alte Dateien weg. */
    private fun activate(playlist: Playlist, onDiskFull: Boolean) {
        val serialized = apiJson.encodeToString(Playlist.serializer(), playlist)
        // Spiegel nur bei echter Aenderung neu schreiben, ueber eine
        // temporaere Datei und Umbenennen.
        if (!playlistFile.exists() || playlistFile.readText() != serialized) {
            dir.mkdirs()
            val tmp = File(dir, "playlist.json.tmp")
            tmp.writeText(serialized)
            // If renaming onto an existing file fails, the old mirror is deleted first. Between
            // the delete and the second rename, no playlist.json exists.
            if (!tmp.renameTo(playlistFile)) {
                playlistFile.delete(); tmp.renameTo(playlistFile)
            }
        }
        val previous = _active.value?.playlist?.version
        publish(playlist)
        // Aligns the reported version with the active one, so a stale value cannot cause a RESTART
        // in a later run.
        latestServerVersion = playlist.version
        if (previous != playlist.version) {
            AppLog.i("Playlist ${playlist.version} aktiv (vorher $previous)")
        }
        // Runs after publish. Files used only by the previous playlist are deleted once the switch
        // is done.
        cleanup(filesOf(playlist))
        // Knapp, wenn ein Download mangels Platz fehlte oder der Puffer
        // unterschritten ist.
        _lowStorage.value = onDiskFull || freeBytes() < MIN_FREE_BYTES
    }

    /**
     * Setzt den sichtbaren Inhalt – aber nur mit Dateien, die wirklich da sind.
     */
    private fun publish(playlist: Playlist) {
        // Only items whose file exists get an entry. At app start this can be a subset of the
        // playlist.
        val files = playlist.items
            .filter { it.needsDownload }
            .mapNotNull { item -> fileFor(item).takeIf { it.exists() }?.let { item.id to it } }
            .toMap()
        val idleFile = idleFile(playlist.idle)?.takeIf { it.exists() }
        val backgroundFile = backgroundFile(playlist.idle)?.takeIf { it.exists() }
        _active.value = ActiveContent(playlist, files, idleFile, backgroundFile)
    }

    /** Loescht im Medienordner alles, was nicht in keep steht (samt .part/.etag). */
    private fun cleanup(keep: Set<File>) {
        // The .part and .etag sidecars of kept files survive, so interrupted downloads are not
        // thrown away.
        val keepNames = keep.flatMap { listOf(it.name, it.name + ".part", it.name + ".etag") }.toSet()
        mediaDir.listFiles()?.forEach { file ->
            if (file.name !in keepNames) {
                file.delete()
                AppLog.i("Nicht mehr benötigt, gelöscht: ${file.name}")
            }
        }
    }

    private fun filesOf(playlist: Playlist?): Set<File> {
        if (playlist == null) return emptySet()
        return playlist.items.filter { it.needsDownload }.map { fileFor(it) }.toSet() +
            listOfNotNull(idleFile(playlist.idle), backgroundFile(playlist.idle))
    }

    private data class Download(val itemId: Int?, val url: String, val target: File, val size: Long?, val sha256: String?)

    private fun downloadsFor(playlist: Playlist): List<Download> =
        playlist.items.filter { it.needsDownload }.map { Download(it.id, it.url!!, fileFor(it), it.size, it.sha256) } +
            listOfNotNull(
                playlist.idle.imageUrl?.let {
                    // idleFile is non-null here because imageUrl is set.
                    Download(null, it, idleFile(playlist.idle)!!, playlist.idle.imageSize, playlist.idle.imageSha256)
                },
                playlist.idle.brand?.background?.let {
                    // backgroundFile is non-null here because brand.background is set.
                    Download(null, it.url, backgroundFile(playlist.idle)!!, it.size, it.sha256)
                },
            )

    private fun backgroundFile(idle: IdleConfig): File? {
        val background = idle.brand?.background ?: return null
        val digest = background.sha256?.take(16) ?: "${background.size ?: 0}-${hash(background.url)}"
        return File(mediaDir, "idlebg_$digest.${extension(background.mime, background.url)}")
    }

    internal fun fileFor(item: MediaItem): File {
        val digest = item.sha256?.take(16) ?: "${item.size ?: 0}-${hash(item.url.orEmpty())}"
        // With no sha256, item 7 of size 5000 at a .mp4 URL becomes "m7_5000-<hex of url
        // hashCode>.mp4". A new sha256 gives a new name.
        return File(mediaDir, "m${item.id}_$digest.${extension(item.mime, item.url)}")
    }

    private fun idleFile(idle: IdleConfig): File? {
        val url = idle.imageUrl ?: return null
        // Ein neuer sha256 ergibt einen neuen Cache-Namen.
        val digest = idle.imageSha256?.take(16) ?: "${idle.imageSize ?: 0}-${hash(url)}"
        // The extension comes from the URL alone because no mime type is passed.
        return File(mediaDir, "idle_$digest.${extension(null, url)}")
    }

    // Ersatz-Kennung fuer Dateien ohne sha256: Hash der URL.
    private fun hash(s: String) = Integer.toHexString(s.hashCode())

    private fun extension(mime: String?, url: String?): String {
        when (mime?.lowercase(Locale.ROOT)) {
            "video/mp4" -> return "mp4"
            "video/quicktime" -> return "mov"
            "video/webm" -> return "webm"
            "image/jpeg", "image/jpg" -> return "jpg"
            "image/png" -> return "png"
            "image/webp" -> return "webp"
            "image/gif" -> return "gif"
        }
        // Maps "…/clip.MP4?t=1" to "mp4". A name without a dot gives "", and an extension like
        // "jpeg2" is five characters long, so both fall back to "bin".
        val fromUrl = url?.substringBefore('?')?.substringAfterLast('/')?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
        return if (!fromUrl.isNullOrEmpty() && fromUrl.length in 2..4 && fromUrl.all { it.isLetterOrDigit() }) fromUrl
        else "bin"
    }

    private enum class Outcome { DONE, RETRY, RESTART, UNPAIRED, DISABLED }

    companion object {
        const val MIN_FREE_BYTES = 200L * 1024 * 1024
        private const val MAX_CORRUPT_ATTEMPTS = 2
    }
}

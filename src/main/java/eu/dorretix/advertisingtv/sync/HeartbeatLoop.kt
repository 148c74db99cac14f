package eu.dorretix.advertisingtv.sync

import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.core.Backoff
import eu.dorretix.advertisingtv.core.Orientation
import eu.dorretix.advertisingtv.core.ServerClock
import eu.dorretix.advertisingtv.data.api.ApiErrorCode
import eu.dorretix.advertisingtv.data.api.ApiResult
import eu.dorretix.advertisingtv.data.api.HeartbeatRequest
import eu.dorretix.advertisingtv.data.api.HeartbeatResponse
import eu.dorretix.advertisingtv.data.api.SignageApi
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.data.store.DeviceStorage
import eu.dorretix.advertisingtv.data.store.RuntimeState
import eu.dorretix.advertisingtv.data.store.ServicePinHash
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Heartbeat-Loop.
 *
 * Pro Heartbeat:
 *  1. aktuellen Status samt noch offener Acks (`pending_acks`) senden,
 *  2. Antwort uebernehmen: Uhrzeit/Zeitzone, quittierte Acks, Service-PIN,
 *     Ausrichtung, Befehle, Live-Umschaltung, Update-Hinweis,
 *  3. jeden neuen Befehl genau EINMAL ausfuehren — schon bekannte IDs
 *     nur noch quittieren,
 *  4. nach `poll_seconds` bzw. Backoff erneut melden.
 *
 * `unpaired` beendet die Loop; `device_disabled` bleibt eingeloggt.
 * Netzfehler und sonstige Fehler -> Backoff.
 */
class HeartbeatLoop(
    private val api: SignageApi,
    private val storage: DeviceStorage,
    private val clock: ServerClock,
    private val status: DeviceStatusProvider,
    private val content: ContentSync,
    private val restartApp: () -> Unit,
    private val onlineSinceWall: Long,
    private val appVersion: String,
    /** Laufender Build-Code — wird mitgemeldet und mit
     *  `latest_version_code` verglichen. */
    private val versionCode: Int,
    private val onLive: (LiveChannel?) -> Unit = {},
    private val onOrientation: (Orientation) -> Unit = {},
    /** Ein gemeldeter neuerer `latest_version_code`; `null` beim Befehl
     *  `check_update`. */
    private val onUpdateHint: (Int?) -> Unit = {},
    /** true -> wir melden gerade "updating". */
    private val isUpdating: () -> Boolean = { false },
    /** Geraeteort fuer `local_now`/`timezone`. Default System-Zone. */
    private val deviceZone: () -> ZoneId = { ZoneId.systemDefault() },
) {

    /** Startet die Loop; kehrt zurueck, wenn der Server `unpaired` meldet
     *  (der Aufrufer wechselt dann ins Pairing). Sonst nur bei Cancel. */
    suspend fun run(identity: DeviceIdentity, token: String, listener: SessionListener) {
        // One Backoff per run call, so a new session starts without earlier failures counted.
        val backoff = Backoff()
        while (true) {
            val state = storage.loadRuntime()
            // Snapshot of the acks actually sent. Only these are removed on success; acks queued
            // while handling this response stay pending for the next heartbeat.
            val sentAcks = state.pendingAcks
            val body = HeartbeatRequest(
                identity.deviceId,
                appVersion,
                versionCode,
                content.activePlaylistVersion(),
                status.playingItem(),
                status.freeStorageMb(),
                clock.formatWall(onlineSinceWall),
                sentAcks.ifEmpty { null },
                // Ein laufendes Update hat Vorrang vor allem anderen.
                when {
                    // First match wins, so live TV outranks a running download, and a download
                    // outranks normal playback.
                    isUpdating() -> "updating"
                    status.playingChannel() != null -> "live_tv"
                    content.isDownloading() -> "downloading"
                    status.playingItem() != null -> "playing"
                    else -> "idle"
                },
                status.playingSchedule(),
                status.playingChannel(),
                status.lastError(),
                // Den zuletzt notierten Stand melden; null = noch keiner.
                state.servicePinSha256,
                // Uhrzeit am Geraeteort, sekundengenau.
                Instant.ofEpochMilli(clock.wallNow())
                    .atZone(deviceZone())
                    .truncatedTo(ChronoUnit.SECONDS)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                deviceZone().id,
            )

            // Taken right before the call so that sentAt and receivedAt bracket the round trip
            // handed to clock.update.
            val sentAt = clock.wallNow()
            val result = api.heartbeat(token, body)
            val pollMs: Long = when (result) {
                is ApiResult.Ok -> {
                    backoff.reset()
                    // Gemeldeten Fehler nur loeschen, wenn seitdem kein neuer kam.
                    if (body.lastError != null && status.lastError() == body.lastError) {
                        status.clearLastError()
                    }
                    listener.onConnectionStatus(ConnectionStatus.ONLINE)
                    val receivedAt = clock.wallNow()
                    // Passes the sent snapshot, not the current pending list, so acks added
                    // meanwhile are not dropped unsent.
                    handleOk(result.value, sentAt, receivedAt, sentAcks)
                    pollMs(result.value.pollSeconds)
                }

                is ApiResult.Error -> when (result.code) {
                    // Pairing wurde am Server entfernt: Session beenden.
                    ApiErrorCode.UNPAIRED -> {
                        AppLog.w("heartbeat: unpaired")
                        listener.onUnpaired()
                        return
                    }
                    // Bleibt eingeloggt und pollt im Normaltakt.
                    ApiErrorCode.DEVICE_DISABLED -> {
                        // Disabled is a valid answer, not a failure. The next heartbeat comes
                        // after the default 60 s.
                        backoff.reset()
                        listener.onConnectionStatus(ConnectionStatus.DISABLED)
                        pollMs(null)
                    }
                    // Rate Limit: das Laengere aus Backoff und Retry-After abwarten.
                    ApiErrorCode.TOO_MANY_REQUESTS -> {
                        // Advances the backoff without changing the connection status. Example:
                        // backoff 4000 ms and Retry-After 30 give 30000 ms; no Retry-After gives
                        // 4000 ms.
                        maxOf(backoff.nextDelayMs(), (result.retryAfterSeconds ?: 0) * 1000L)
                    }

                    else -> {
                        // server_error / unbekannt: Backoff
                        AppLog.w("heartbeat: Fehler ${result.code} (HTTP ${result.httpStatus})")
                        listener.onConnectionStatus(ConnectionStatus.OFFLINE)
                        backoff.nextDelayMs()
                    }
                }

                is ApiResult.NetworkFailure -> {
                    listener.onConnectionStatus(ConnectionStatus.OFFLINE)
                    backoff.nextDelayMs()
                }
            }
            // Cancelling the coroutine ends the loop here.
            delay(pollMs)
        }
    }

    /** Antwort UEBERNEHMEN: Zeit, Acks, Service-PIN, Ausrichtung, Befehle,
     *  Playlist-Version, Live, Updatehinweis — in dieser Reihenfolge, dann
     *  ggf. der Neustart. */
    private fun handleOk(resp: HeartbeatResponse, sentAt: Long, receivedAt: Long, sentAcks: List<String>) {
        // Reloaded rather than reusing the pre-request state, so changes stored during the request
        // are kept.
        var state = storage.loadRuntime()
        var dirty = false
        var restart = false

        // 1. Zeit einlesen
        if (clock.update(resp.serverTime, resp.timezone, sentAt, receivedAt)) {
            state = state.copy(timezone = clock.zone.id, clockOffsetMs = clock.offsetMs)
            dirty = true
        }

        // 2. Mit diesem Heartbeat quittierte Acks -> loeschen
        if (sentAcks.isNotEmpty()) {
            // Set difference: a duplicate ack in the list is removed as a whole.
            state = state.copy(pendingAcks = state.pendingAcks - sentAcks.toSet())
            dirty = true
        }

        // 3. Service-PIN vom Server uebernehmen (nur ein gueltiger, geaenderter Wert)
        val servicePin = ServicePinHash.normalize(resp.servicePinSha256)
        // A missing or invalid value never clears the stored PIN.
        if (servicePin != null && servicePin != state.servicePinSha256) {
            state = state.copy(servicePinSha256 = servicePin)
            AppLog.i("Service-PIN vom Server übernommen")
            dirty = true
        }

        // 4. Ausrichtung uebernehmen UND sofort an die Oberflaeche geben —
        //    nicht bloss speichern.
        resp.orientation?.let {
            val orientation = Orientation.from(it)
            if (orientation.apiValue != state.orientation) {
                state = state.copy(orientation = orientation.apiValue)
                AppLog.i("Ausrichtung: ${orientation.apiValue}")
                dirty = true
            }
            // Called on every response that carries an orientation, even if unchanged.
            onOrientation(orientation)
        }

        // 5. Befehle: jeder neue Befehl genau EINMAL ausfuehren — bekannte IDs
        //    nicht nochmal, aber erneut quittieren.
        val commands = resp.commands.mapNotNull { RemoteCommand.parse(it) }
        val executable = mutableListOf<RemoteCommand>()
        for (cmd in commands) {
            val id = cmd.id
            if (id != null) {
                // Also catches an ID repeated within the same response, since the first occurrence
                // was just added.
                if (id in state.executedCommands) {
                    // Erneut gemeldet — nur noch quittieren.
                    if (id !in state.pendingAcks) {
                        state = state.copy(pendingAcks = state.pendingAcks + id)
                    }
                    dirty = true
                    continue
                }
                // Neu: zum Quittieren vormerken UND ausfuehren.
                state = state.copy(
                    executedCommands = (state.executedCommands + id).takeLast(RuntimeState.MAX_COMMAND_IDS),
                    pendingAcks = state.pendingAcks + id,
                )
                dirty = true
            }
            // Commands without an ID always run, are never deduplicated and never acknowledged.
            executable += cmd
        }
        // Saved before anything runs, so a crash or restart_app cannot run the same command twice;
        // it can at most be skipped.
        if (dirty) storage.saveRuntime(state)   // Acks/Zeit/Befehle persistieren

        // 6. Inhalt vor den Befehlen: neue Playlist-Version melden.
        resp.playlistVersion?.let { active ->
            if (active != content.activePlaylistVersion()) content.onServerPlaylistVersion(active)
        }
        // Runs in the order received; restart_app only sets a flag so the commands after it still
        // run.
        for (cmd in executable) {
            AppLog.i("Befehl: ${cmd.name}${cmd.id?.let { " (#$it)" } ?: ""}")
            when (cmd.name) {
                RemoteCommand.PLAY_CHANNEL -> {
                    val ch = cmd.channel
                    // A channel that fails parsing is logged and skipped. The current playback is
                    // left as is.
                    if (ch != null) onLive(ch) else AppLog.w("play_channel ohne gültigen Sender")
                }
                RemoteCommand.CLEAR_CACHE -> content.clearCache()
                RemoteCommand.RELOAD -> content.reload()
                RemoteCommand.RESUME_PLAYLIST -> onLive(null)
                RemoteCommand.CHECK_UPDATE -> onUpdateHint(null)
                RemoteCommand.RESTART_APP -> restart = true   // zuletzt (siehe unten)
                else -> AppLog.w("Unbekannter Befehl ignoriert: ${cmd.name}")
            }
        }

        // 7. Live-Umschaltung anwenden (null = Playlist).
        onLive(LiveChannel.parse(resp.live))

        // 8. Update-Hinweis
        resp.latestVersionCode?.let { latest -> if (latest > versionCode) onUpdateHint(latest) }

        // 9. Neustart zuletzt: er wirft den Prozess weg.
        if (restart) restartApp()
    }

    /** Spanne erzwingen: fehlende Wiederholrate -> 60 s. */
    private fun pollMs(seconds: Int?): Long =
        ((seconds ?: DEFAULT_POLL_SECONDS).coerceIn(MIN_POLL_SECONDS, MAX_POLL_SECONDS)) * 1000L

    companion object {
        /**
         * Poll interval in seconds, clamped by pollMs. Examples: null gives 60000 ms, 5 gives
         * 15000 ms, 3600 gives 600000 ms.
         */
        const val DEFAULT_POLL_SECONDS = 60
        const val MIN_POLL_SECONDS = 15
        const val MAX_POLL_SECONDS = 600
    }
}

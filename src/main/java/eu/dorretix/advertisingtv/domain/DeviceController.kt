/*
 * Runs the player's device lifecycle as an endless loop: it loads a stored identity or registers
 * for one, polls the pairing status until a token is stored, then runs the heartbeat and content
 * sync side by side until an unpair signal arrives. After that it clears the pairing and all
 * content and goes back to pairing. Every phase writes its progress to one `StateFlow` that
 * observers read, and the session listener updates the same flow. `start` launches the loop, and
 * `onUnpaired` ends the current session from any of the involved loops through a conflated
 * channel.
 */
package eu.dorretix.advertisingtv.domain

import eu.dorretix.advertisingtv.core.AppConfig
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.core.Backoff
import eu.dorretix.advertisingtv.data.api.ApiErrorCode
import eu.dorretix.advertisingtv.data.api.ApiResult
import eu.dorretix.advertisingtv.data.api.DeviceInfo
import eu.dorretix.advertisingtv.data.api.RegisterRequest
import eu.dorretix.advertisingtv.data.api.SignageApi
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.data.store.DeviceStorage
import eu.dorretix.advertisingtv.data.store.PairingInfo
import eu.dorretix.advertisingtv.data.store.updateServicePinHash
import eu.dorretix.advertisingtv.sync.ConnectionStatus
import eu.dorretix.advertisingtv.sync.ContentSync
import eu.dorretix.advertisingtv.sync.HeartbeatLoop
import eu.dorretix.advertisingtv.sync.SessionListener
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gesamtablauf des Players als Zustandsautomat.
 *
 * Der Controller besitzt eigene Phasen (Registrierung, Kopplung) und
 * übergibt dann an [HeartbeatLoop] und [ContentSync], die parallel laufen.
 */
class DeviceController(
    private val api: SignageApi,
    private val storage: DeviceStorage,
    private val deviceInfo: () -> DeviceInfo,
    private val heartbeat: HeartbeatLoop,
    private val content: ContentSync,
    private val scope: CoroutineScope,
    private val appVersion: String = AppConfig.appVersion,
    private val versionCode: Int = AppConfig.versionCode,
) {

    /**
     * Only this class writes the flow: each phase of the lifecycle and the session listener set
     * it, and outside code only sees the read-only `state`.
     */
    private val _state = MutableStateFlow<AppState>(AppState.Starting)
    val state: StateFlow<AppState> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * `CONFLATED` means several unpair calls before the next `receive` collapse into one pending
     * signal.
     */
    private val unpairSignal = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        // A second `start` while the loop is active is ignored; once the job has ended or been
        // cancelled, a new loop is launched.
        if (job?.isActive == true) return
        job = scope.launch { mainLoop() }
    }

    /** Wird beim Trennen aus allen beteiligten Schleifen aufgerufen. */
    fun onUnpaired() {
        // `trySend` does not suspend, so the listener's plain (non-suspending) callback can call
        // it.
        unpairSignal.trySend(Unit)
    }

    // -------------------------------------------------------- Hauptablauf

    private suspend fun mainLoop() {
        // `register` only returns after a valid identity is saved, so `identity` is never null
        // here.
        var identity = storage.loadIdentity() ?: register()
        AppLog.i("Geräte-ID ${identity.deviceId}")

        while (true) {
            val token = storage.loadToken() ?: run {
                if (!pair(identity)) {
                    // Der Server kennt unsere Geräte-ID dauerhaft nicht.
                    // Alte ID verwerfen, neu registrieren, erneut koppeln.
                    AppLog.w("Geräte-ID ${identity.deviceId} ist dem Server dauerhaft unbekannt – neu registrieren")
                    // The PIN hash is cleared together with the identity, so `pair` does not send
                    // the old hash unless `register` stores a new one.
                    storage.discardIdentity()
                    storage.saveRuntime(storage.loadRuntime().copy(servicePinSha256 = null))
                    identity = register()
                    AppLog.i("Neue Geräte-ID ${identity.deviceId}")
                    // Restarts the outer loop, which finds no token and pairs again with the new
                    // identity.
                    continue
                }
                // The token is read again after a successful `pair`; if it cannot be read, the
                // loop waits 10 s and pairs again.
                val fresh = storage.loadToken().also {
                    if (it == null) {
                        AppLog.e("Token nach Kopplung nicht lesbar – erneut koppeln")
                    }
                }
                if (fresh == null) {
                    delay(10_000)
                    continue
                }
                fresh
            }

            // Drops a signal left over from the previous session's loops, which would otherwise
            // end the new session at once.
            unpairSignal.tryReceive() // veraltete Signale verwerfen
            // Suspends for the whole paired session and returns only after an unpair signal.
            pairedSession(identity, token)

            // Entkoppelt → Token und alle Inhalte weg, zurück zur Kopplung.
            AppLog.w("Gerät entkoppelt – Token und Inhalte werden gelöscht")
            // With the token gone, the next pass of the loop takes the pairing branch.
            storage.clearPairing()
            content.clearAll()
        }
    }

    /**
     * `coroutineScope` returns only when both child jobs have finished, which is why they are
     * cancelled after the signal.
     */
    private suspend fun pairedSession(identity: DeviceIdentity, token: String) =
        coroutineScope {
            val info = storage.loadPairingInfo()
            val paired = AppState.Paired(
                deviceId = identity.deviceId,
                deviceName = info?.deviceName,
                customer = info?.customer,
            )
            _state.value = paired

            // Translates connection status from the heartbeat and sync into `AppState`, always
            // based on the session's `paired` value so device name and customer are kept.
            val listener = object : SessionListener {
                override fun onConnectionStatus(status: ConnectionStatus) {
                    _state.value = when (status) {
                        ConnectionStatus.DISABLED ->
                            AppState.Disabled(identity.deviceId)
                        ConnectionStatus.ONLINE ->
                            paired.copy(online = true)
                        ConnectionStatus.OFFLINE -> {
                            // Ein deaktiviertes Gerät ist auch „offline" –
                            // der Zustand Disabled bleibt dann erhalten.
                            val current = _state.value
                            // Example: `DISABLED` followed by `OFFLINE` leaves the state at
                            // `Disabled`; `ONLINE` replaces it again.
                            if (current is AppState.Disabled) current
                            else paired.copy(online = false)
                        }
                    }
                }

                // Routes unpair reports from the heartbeat or sync into the controller's channel,
                // which ends this session.
                override fun onUnpaired() = this@DeviceController.onUnpaired()
            }

            val hb = launch { heartbeat.run(identity, token, listener) }
            val sync = launch { content.runSession(identity, token, listener) }

            unpairSignal.receive() // bis das Gerät entkoppelt wird
            // Without these cancels the children would keep running and `coroutineScope` would
            // never return.
            hb.cancel()
            sync.cancel()
        }

    // ------------------------------------------------- Registrieren & koppeln

    private suspend fun register(): DeviceIdentity {
        // A new `Backoff` for each call, so delays from an earlier phase do not carry over.
        val backoff = Backoff()
        _state.value = AppState.Registering()
        while (true) {
            val result = api.register(
                RegisterRequest(
                    appVersion = appVersion,
                    versionCode = versionCode,
                    device = deviceInfo(),
                    installId = storage.installId(),
                )
            )
            when (result) {
                is ApiResult.Ok -> {
                    // The ID is normalised before checking, e.g. " ab12c3 " becomes "AB12C3",
                    // which matches `DEVICE_ID_REGEX`.
                    val deviceId = result.value.deviceId
                        .trim()
                        .uppercase(Locale.ROOT)
                    val key = result.value.deviceKey
                    // A malformed ID or blank key counts as a server error and is retried after
                    // the backoff delay.
                    if (deviceId.matches(DEVICE_ID_REGEX) && key.isNotBlank()) {
                        // The returned identity can differ from the one passed in, and the code
                        // handles both cases.
                        val saved = storage.saveIdentityOnce(
                            DeviceIdentity(deviceId, key)
                        )
                        AppLog.i("Registriert als ${saved.deviceId}")
                        // PIN-Hash aus der Antwort nur übernehmen, wenn die
                        // gespeicherte Identität die gerade angelegte ist.
                        if (saved.deviceId == deviceId) {
                            storage.updateServicePinHash(result.value.servicePinSha256)
                        }
                        return saved
                    }
                    AppLog.e("register: ungültige Antwort (device_id='$deviceId')")
                    _state.value = AppState.Registering(Problem.SERVER_ERROR)
                }
                is ApiResult.Error -> {
                    AppLog.w("register: Fehler ${result.code} (HTTP ${result.httpStatus}) ${result.message ?: ""}")
                    _state.value = AppState.Registering(problemFor(result.code))
                }
                is ApiResult.NetworkFailure -> {
                    AppLog.w("register: kein Netz", result.cause)
                    _state.value = AppState.Registering(Problem.NO_NETWORK)
                }
            }
            // Every branch that did not return ends up here, so each failed attempt waits for the
            // next backoff delay.
            delay(backoff.nextDelayMs())
        }
    }

    /**
     * Wartet auf die Kopplung. Liefert false, wenn der Server unsere
     * Geräte-ID dauerhaft nicht kennt – dann muss neu registriert werden.
     */
    private suspend fun pair(identity: DeviceIdentity): Boolean {
        val backoff = Backoff()
        _state.value = AppState.Pairing(identity.deviceId)
        // Counts consecutive `UNKNOWN_DEVICE` replies, in the same way `UNKNOWN_DEVICE_LIMIT`
        // describes.
        var unknownStreak = 0
        while (true) {
            val result = api.pairStatus(
                deviceId = identity.deviceId,
                deviceKey = identity.deviceKey,
                servicePinSha256 = storage.loadRuntime().servicePinSha256,
            )
            // Trace with limit 2: the first unknown reply gives 0+1=1 and polling continues; a
            // network failure keeps 1; a second unknown reply gives 1+1=2 ≥ 2 and returns false.
            // Any other error or an Ok resets the count to 0.
            unknownStreak =
                if (result is ApiResult.Error && result.code == ApiErrorCode.UNKNOWN_DEVICE) {
                    if (unknownStreak + 1 >= UNKNOWN_DEVICE_LIMIT) return false
                    unknownStreak + 1
                } else if (result is ApiResult.NetworkFailure) unknownStreak
                else 0

            val delayMs = when (result) {
                is ApiResult.Ok -> {
                    // A reply from the server resets the backoff even when the device is not yet
                    // linked.
                    backoff.reset()
                    // The server's PIN hash is stored on every Ok reply, whether linked or not.
                    storage.updateServicePinHash(result.value.servicePinSha256)
                    val token = result.value.token
                    // Pairing only counts as done when `linked` is true and the token is not
                    // blank; only then are token and info saved.
                    if (result.value.linked && !token.isNullOrBlank()) {
                        storage.savePairing(
                            token,
                            PairingInfo(
                                deviceName = result.value.deviceName,
                                customer = result.value.customer,
                            ),
                        )
                        AppLog.i(
                            "Gekoppelt: ${result.value.customer ?: ""} / ${result.value.deviceName ?: ""}"
                        )
                        return true
                    }
                    if (result.value.linked) {
                        // linked=true ohne Token: weiter pollen und im Log
                        // sichtbar machen.
                        AppLog.e("pair_status: linked=true ohne Token")
                    }
                    // Clears any problem shown after an earlier error.
                    _state.value = AppState.Pairing(identity.deviceId)
                    // The server's poll interval is used (or the default), clamped by `pollMs`.
                    pollMs(result.value.pollSeconds ?: AppConfig.DEFAULT_PAIR_POLL_SECONDS)
                }
                is ApiResult.Error -> {
                    AppLog.w("pair_status: Fehler ${result.code} (HTTP ${result.httpStatus})")
                    val problem = problemFor(result.code)
                    _state.value = AppState.Pairing(identity.deviceId, problem)
                    // Retry-After des Servers ist eine untere Grenze für den
                    // nächsten Versuch.
                    if (problem == Problem.UNKNOWN_DEVICE) AppConfig.UNKNOWN_DEVICE_POLL_SECONDS * 1000L
                    else maxOf(backoff.nextDelayMs(), (result.retryAfterSeconds ?: 0) * 1000L)
                }
                is ApiResult.NetworkFailure -> {
                    _state.value = AppState.Pairing(identity.deviceId, Problem.NO_NETWORK)
                    // Network failures only back off and leave `unknownStreak` unchanged.
                    backoff.nextDelayMs()
                }
            }
            delay(delayMs)
        }
    }

    /**
     * Clamps before converting to milliseconds, so a server value outside the configured range
     * becomes the nearest bound.
     */
    private fun pollMs(seconds: Int): Long = seconds.coerceIn(AppConfig.MIN_POLL_SECONDS, AppConfig.MAX_POLL_SECONDS) * 1000L

    /**
     * Any code not listed, including unexpected ones, is shown as `SERVER_ERROR`.
     */
    private fun problemFor(code: String): Problem = when (code) {
        ApiErrorCode.UNKNOWN_DEVICE -> Problem.UNKNOWN_DEVICE
        ApiErrorCode.TOO_MANY_REQUESTS -> Problem.TOO_MANY_REQUESTS
        else -> Problem.SERVER_ERROR
    }

    companion object {
        /** Exakt sechs Großbuchstaben/Ziffern, vor dem Persistieren geprüft. */
        val DEVICE_ID_REGEX = Regex("^[A-Z0-9]{6}$")

        /** So viele Ablehnungen mit `unknown_device` in Folge gelten als
         *  dauerhaft; Netzfehler unterbrechen die Folge nicht. */
        const val UNKNOWN_DEVICE_LIMIT = 2
    }
}

/*
 * Hosts the kiosk screen. It collects the app-wide state flows (pairing, sync, active content,
 * live channel, orientation, updates, network gate) and shows exactly one main surface: the update
 * screen, live TV, the playlist player or the root status screen. A back-tap hint, a no-network
 * banner and the service menu can be laid over it. Key and touch dispatch are intercepted so that
 * holding OK, repeated back presses or five corner taps open the PIN-checked service menu. The
 * input handlers and the Compose UI share the serviceOpen state, and openServiceMenu also sets the
 * back-key lock that dispatchKeyEvent checks.
 */
package eu.dorretix.advertisingtv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.dorretix.advertisingtv.core.AppConfig
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.kiosk.AppRestarter
import eu.dorretix.advertisingtv.kiosk.BackTapCounter
import eu.dorretix.advertisingtv.kiosk.KioskManager
import eu.dorretix.advertisingtv.kiosk.ServicePin
import eu.dorretix.advertisingtv.player.LivePlayer
import eu.dorretix.advertisingtv.player.PlayStep
import eu.dorretix.advertisingtv.player.PlayerHost
import eu.dorretix.advertisingtv.player.PlaybackController
import eu.dorretix.advertisingtv.player.PrefsForeignCounter
import eu.dorretix.advertisingtv.player.TimelinePlanner
import eu.dorretix.advertisingtv.sync.LiveChannel
import eu.dorretix.advertisingtv.ui.AppRoot
import eu.dorretix.advertisingtv.ui.BackTapHint
import eu.dorretix.advertisingtv.ui.KioskTheme
import eu.dorretix.advertisingtv.ui.NoNetworkBanner
import eu.dorretix.advertisingtv.ui.Rotated
import eu.dorretix.advertisingtv.ui.ServiceConnection
import eu.dorretix.advertisingtv.ui.ServiceInfo
import eu.dorretix.advertisingtv.ui.ServiceMenu
import eu.dorretix.advertisingtv.ui.UpdateScreen
import eu.dorretix.advertisingtv.update.PackageApkInstaller
import eu.dorretix.advertisingtv.update.UpdateState
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Lazy because `application` is not attached yet while property initializers run. The device
     * id and stored hash are passed as lambdas, so storage is read each time ServicePin invokes
     * them, not once at creation.
     */
    private val servicePin by lazy {
        ServicePin(
            deviceId = { (application as App).storage.loadIdentity()?.deviceId },
            storedHash = { (application as App).storage.loadRuntime().servicePinSha256 },
            fallbackPin = "2580",
            lock = ServicePin.PrefsLockStore(application as App),
        )
    }

    /**
     * Compose state, so flipping it from the key and touch handlers recomposes the overlay and
     * restarts the refresh loop keyed on it.
     */
    private var serviceOpen by mutableStateOf(false)

    // D-Pad: OK 3 s halten öffnet das Service-Menü
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on the first OK key-down with SERVICE_HOLD_MS and removed on key-up, so it only runs
     * if OK is held for the full 3 s.
     */
    private val openByKey = Runnable { openServiceMenu("Taste") }

    // Touch: 5 Ecken-Taps in 4 s
    private val cornerTaps = ArrayDeque<Long>()

    // Zurück-Taste: mehrfaches Tippen öffnet das Service-Menü.
    // Nach dem Öffnen bleibt Zurück 5 s gesperrt.
    private val backTaps = BackTapCounter()
    /**
     * Compared against SystemClock.uptimeMillis() in dispatchKeyEvent. The initial 0 means back is
     * never locked before the menu has been opened once.
     */
    private var backLockedUntil = 0L
    /**
     * A null value hides the hint. A number is shown by BackTapHint only while the menu is closed.
     */
    private var backTapsLeft by mutableStateOf<Int?>(null)   // verbleibende Tipps bis zum Öffnen (Hinweis)
    /**
     * Posted GAP_MS after each back tap that does not open the menu. It clears the hint and the
     * counter, so an interrupted sequence starts again from zero.
     */
    private val hideBackHint = Runnable {
        backTapsLeft = null
        backTaps.reset()
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Display-Cutout: Inhalt bis in die kurzen Kanten zeichnen
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // The short-edges cutout mode exists only from API 28 (P), hence the version check.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Applied again in onResume and whenever window focus returns.
        KioskManager.applyImmersive(this)

        // An enabled callback keeps the default back action from running for presses that reach
        // the dispatcher. Counting and locking happen earlier, in dispatchKeyEvent.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Zurück wird in dispatchKeyEvent behandelt, hier nichts tun.
            }
        })

        val app = application as App
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED.
            val appState by app.controller.state.collectAsStateWithLifecycle()
            val syncState by app.content.syncState.collectAsStateWithLifecycle()
            val active by app.content.active.collectAsStateWithLifecycle()

            // Wiedergabe-Controller einmal je Komposition anlegen
            val controllerScope = rememberCoroutineScope()
            // remember without keys creates the controller once per composition. It is bound to
            // controllerScope, so its coroutines are cancelled when the composition leaves.
            val controller = remember {
                @Suppress("DEPRECATION")
                val planner = TimelinePlanner(
                    nowMs = app.clock::nowMillis,
                    fallbackZone = { app.clock.zone },   // Zeitzone live gelesen
                    counter = PrefsForeignCounter(app),
                    onSkip = { msg -> app.deviceStatus.reportError(msg) },
                    // youtube-/web-Items nur, wenn online
                    isOnline = {
                        (app.controller.state.value as? AppState.Paired)?.online == true
                    },
                )
                // The controller needs the planner built above. `events` is assigned right after
                // construction, before any content is set by the effect below.
                PlaybackController(
                    planner,
                    controllerScope,
                    onPlaying = { step ->
                        // aktuellen Schritt an den Gerätestatus melden
                        app.deviceStatus.currentItem = step?.item?.id
                        app.deviceStatus.currentSchedule = step?.scheduleId
                    },
                    nowMs = app.clock::nowMillis,
                ).also { it.events = app.reporter }
            }
            // Inhalte nur im gekoppelten Zustand abspielen
            val playContent = if (appState is AppState.Paired) active else null
            // Keyed on playContent, so setContent runs on first composition and whenever pairing
            // or active content changes. Leaving Paired hands the controller null.
            LaunchedEffect(playContent) {
                controller.setContent(playContent)
            }
            val step by controller.step.collectAsStateWithLifecycle()
            val live by app.live.collectAsStateWithLifecycle()
            // A live channel counts only while paired. Otherwise it is ignored both for rendering
            // and for pausing.
            val channel = if (appState is AppState.Paired) live else null
            val liveActive = channel != null
            // Keyed on the boolean, not the channel, so switching between live channels does not
            // pause or resume again.
            LaunchedEffect(liveActive) {
                // Während Live-TV ruht die Playlist-Wiedergabe
                if (liveActive) controller.pause() else controller.resume()
            }
            val orientation by app.orientation.collectAsStateWithLifecycle()
            // Service-Menü-Werte alle 2 s auffrischen
            var tick by remember { mutableIntStateOf(0) }
            // Restarts whenever serviceOpen changes. Closing the menu cancels the running effect,
            // which ends the loop, so tick only advances while the menu is open.
            LaunchedEffect(serviceOpen) {
                while (serviceOpen) {
                    delay(2_000)
                    tick++
                }
            }
            val lowStorage by app.content.lowStorage.collectAsStateWithLifecycle()
            val updateState by app.updates.state.collectAsStateWithLifecycle()
            // ohne Netzwerk die Kiosk-Sperre lockern
            val noNetwork by app.networkGate.noNetwork.collectAsStateWithLifecycle()
            // Only the transition to true calls relaxForNoNetwork. Nothing here undoes it when the
            // network returns.
            LaunchedEffect(noNetwork) {
                if (noNetwork) KioskManager.relaxForNoNetwork(this@MainActivity)
            }
            // blockierendes Update pausiert die Wiedergabe, danach geht es weiter
            LaunchedEffect(updateState.blocksScreen) {
                // On a false value it resumes only when no live channel is showing, because the
                // live-TV effect owns the paused state then. The first composition with no
                // blocking update also lands in the resume branch.
                if (updateState.blocksScreen) controller.pause()
                else if (channel == null) controller.resume()   // Live-TV pausiert die Wiedergabe bereits
            }

            KioskTheme {
                // gesamte Oberfläche gemäß Montage-Drehung gedreht
                Rotated(orientation) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Priority is blocking update, then live channel, then playlist step, then the
                    // root status screen.
                    if (updateState.blocksScreen) {
                        UpdateScreen(updateState)
                    } else if (channel != null) {
                        LivePlayer(
                            channel = channel,
                            onShowing = { app.deviceStatus.currentChannel = it },
                            onError = { app.deviceStatus.reportError(it) },
                        )
                    } else if (appState is AppState.Paired && step != null) {
                        // Shown only when paired and the controller has published a step. A null
                        // step falls through to AppRoot.
                        PlayerHost(
                            controller = controller,
                            idleImage = active?.idleImage,
                            brand = active?.playlist?.idle?.brand,
                            brandImage = active?.idleBackground,
                            onError = { app.deviceStatus.reportError(it) },
                        )
                    } else {
                        AppRoot(appState, syncState, active)
                    }
                    // The hint stays hidden while the menu is open, even if backTapsLeft is still
                    // set.
                    backTapsLeft?.let {
                        if (!serviceOpen) BackTapHint(it)
                    }
                    // Hinweiszeile bei fehlendem Netzwerk
                    if (noNetwork && !serviceOpen) {
                        NoNetworkBanner(
                            onClick = { KioskManager.openNetworkSettings(this@MainActivity) },
                        )
                    }
                    if (serviceOpen) {
                        // Reading tick inside this scope subscribes it to the 2 s counter, so
                        // serviceInfo is rebuilt each tick.
                        tick   // Lesen löst den Neuaufbau alle 2 s aus
                        ServiceMenu(
                            info = serviceInfo(app, appState, active?.playlist?.version, step, live, orientation.apiValue, lowStorage),
                            checkPin = { servicePin.check(it) },
                            onReload = { app.content.reload() },
                            onClearCache = { app.content.clearCache() },
                            onRestart = { AppRestarter.restartNow(this@MainActivity) },
                            onExitKiosk = {
                                serviceOpen = false
                                KioskManager.leaveKiosk(this@MainActivity)
                            },
                            onClose = { serviceOpen = false },
                            pendingUpdate = (updateState as? UpdateState.NeedsConfirm)?.versionName,
                            onInstallUpdate = {
                                serviceOpen = false
                                PackageApkInstaller.confirmPending(this@MainActivity)
                            },
                            onNetworkSettings = if (noNetwork) {
                                { serviceOpen = false; KioskManager.openNetworkSettings(this@MainActivity) }
                            } else null,
                        )
                    }
                } }
            }
        }
    }

    /**
     * Order matters: rotated D-pad remapping first, then back counting, then the OK hold, then
     * default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // D-Pad-Richtungen auf die gedrehte Darstellung umrechnen
        val o = (application as App).orientation.value.degrees
        // A copy of the event with only the key code swapped is dispatched, and the method returns
        // at once. Example: at 90° an UP press is delivered as RIGHT.
        if (o != 0 && event.keyCode in DPAD_DIRECTIONS) {
            val native = rotateDpad(event.keyCode, o)
            return super.dispatchKeyEvent(KeyEvent(
                event.downTime, event.eventTime, event.action, native,
                event.repeatCount, event.metaState, event.deviceId, event.scanCode,
                event.flags, event.source,
            ))
        }
        // Zurück-Taste: bei geschlossenem Service-Menü Tipps zählen und konsumieren
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Uptime is the same clock used for backLockedUntil and by the handler's postDelayed.
            val now = android.os.SystemClock.uptimeMillis()
            // While the menu is open, back is swallowed inside the lock window and passed to super
            // after it.
            if (serviceOpen) {
                // kurz nach dem Öffnen Zurück schlucken, danach normal weiterreichen
                if (now < backLockedUntil) return true
            } else {
                // Only the initial key-down counts. Key-up and auto-repeat events still reach the
                // `return true` below, so back never leaks to the system while the menu is closed.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    val tapsLeft = backTaps.press(now)
                    // Restarts the hide timer so the hint stays visible GAP_MS after the latest
                    // tap.
                    handler.removeCallbacks(hideBackHint)
                    // press returns the taps still needed. 0 means this tap completed the
                    // sequence.
                    when (tapsLeft) {
                        0 -> {   // letzter Tipp öffnet das Service-Menü
                            backTapsLeft = null
                            openServiceMenu("Zurück-Taste")
                        }
                        else -> {   // 3 s Anzeige ab dem letzten Tipp
                            backTapsLeft = tapsLeft
                            handler.postDelayed(hideBackHint, BackTapCounter.GAP_MS)
                        }
                    }
                }
                return true
            }
        }
        // OK halten öffnet das Service-Menü; beim Loslassen ohne Netzwerk
        // werden die Netzwerk-Einstellungen geöffnet.
        if (!serviceOpen && event.keyCode in OK_KEYS) {
            // Skipped while the menu is open. The key-up that follows a successful 3 s hold
            // therefore goes to super and does not open network settings.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Auto-repeat downs are ignored, so holding does not keep pushing the timer
                    // back. Example: a down at t=0 fires openByKey at t=3000 unless a key-up
                    // arrives first.
                    if (event.repeatCount == 0) {
                        handler.removeCallbacks(openByKey)
                        handler.postDelayed(openByKey, SERVICE_HOLD_MS)
                    }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    // A release before 3 s cancels the pending open.
                    handler.removeCallbacks(openByKey)
                    val relaxed = (application as App).networkGate.noNetwork.value
                    // A short OK press opens network settings only while the network gate reports
                    // no network. Otherwise it is just consumed.
                    if (relaxed) KioskManager.openNetworkSettings(this)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 5 Taps in 4 s in die obere linke Ecke (12 %) → Service-Menü
        if (!serviceOpen && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val dm = resources.displayMetrics
            // rawX/rawY and displayMetrics are physical screen coordinates, so the corner does not
            // follow the Compose rotation. Example: on 1920×1080 a tap counts when x < 230.4 and y
            // < 129.6.
            val inCorner = ev.rawX < dm.widthPixels * CORNER_FRACTION &&
                ev.rawY < dm.heightPixels * CORNER_FRACTION
            if (inCorner) {
                // eventTime is uptime milliseconds, so the window is measured against the tap's
                // own timestamp.
                cornerTaps.addLast(ev.eventTime)
                // Drops taps more than 4 s older than the current one. Example: taps at 0, 1000,
                // 2000, 3000 and 4500 ms leave 4 in the queue, so the menu does not open.
                while (cornerTaps.isNotEmpty() &&
                    ev.eventTime - cornerTaps.first() > CORNER_WINDOW_MS) {
                    cornerTaps.removeFirst()
                }
                if (cornerTaps.size >= CORNER_TAPS) {
                    cornerTaps.clear()
                    openServiceMenu("Touch")
                }
            } else {
                // Any tap outside the corner resets the sequence, so all five taps must be
                // consecutive.
                cornerTaps.clear()
            }
        }
        // Always passed on, so taps in the corner still reach the UI beneath.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Shared by the key-hold, back-tap and corner-tap paths. The lock is set before the state
     * flips, so the very next back press is already swallowed.
     */
    private fun openServiceMenu(via: String) {
        AppLog.i("Service-Menü geöffnet ($via)")
        // Zurück 5 s sperren
        backLockedUntil = android.os.SystemClock.uptimeMillis() + BackTapCounter.BACK_LOCK_MS
        serviceOpen = true
    }

    /** Werte für das Service-Menü. */
    private fun serviceInfo(
        app: App,
        state: AppState,
        playlistVersion: String?,
        step: PlayStep?,
        live: LiveChannel?,
        orientation: String,
        lowStorage: Boolean,
    ): ServiceInfo {
        // The destructured `when` must name every AppState case. Customer joins the non-null
        // customer and device name with " · ". Example: customer "A" and no name gives "A", and
        // both null gives null.
        val (deviceId, connection, customer) = when (state) {
            AppState.Starting, is AppState.Registering ->
                Triple(null, ServiceConnection.REGISTERING, null)
            is AppState.Pairing -> Triple(state.deviceId, ServiceConnection.UNPAIRED, null)
            is AppState.Paired -> Triple(
                state.deviceId,
                if (state.online) ServiceConnection.ONLINE else ServiceConnection.OFFLINE,
                listOfNotNull(state.customer, state.deviceName).joinToString(" · ").ifEmpty { null },
            )
            is AppState.Disabled -> Triple(state.deviceId, ServiceConnection.DISABLED, null)
        }
        // Live TV wins over the playlist. Example: an item of type X with id 7 in schedule s1
        // gives "X 7 · Zeitplan s1", and a step without an item gives "idle · Zeitplan s1".
        val playing = when {
            live != null -> "Live-TV: ${live.name ?: live.channelId}"
            step != null -> {
                val slot = step.scheduleId?.let { " · Zeitplan $it" }.orEmpty()
                step.item?.let { "${it.type} ${it.id}$slot" } ?: "idle$slot"
            }
            else -> null
        }
        // The version text always carries the literal "release", whatever the build.
        return ServiceInfo(
            deviceId = deviceId,
            customer = customer,
            connection = connection,
            server = AppConfig.serverBaseUrl,
            version = "${AppConfig.appVersion} (${AppConfig.versionCode}, release)",
            playlist = playlistVersion,
            playing = playing,
            freeMb = app.deviceStatus.freeStorageMb(),
            lowStorage = lowStorage,
            orientation = orientation,
            device = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · " +
                "Android ${android.os.Build.VERSION.RELEASE}",
            deviceOwner = KioskManager.isDeviceOwner(this),
            lastError = app.deviceStatus.lastErrorForDisplay,
            log = AppLog.recent(),
        )
    }

    /**
     * Re-applies immersive mode and tries to start lock task each time the activity returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        KioskManager.applyImmersive(this)
        KioskManager.startLockTaskIfPermitted(this)
    }

    /**
     * Only focus gain re-applies immersive mode. Losing focus does nothing here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) KioskManager.applyImmersive(this)
    }

    companion object {
        /**
         * 0.12 of both width and height bounds the top-left tap corner.
         */
        private const val CORNER_FRACTION = 0.12f
        private const val CORNER_TAPS = 5
        private const val CORNER_WINDOW_MS = 4_000L
        private const val SERVICE_HOLD_MS = 3_000L
        /**
         * OK keys are checked for the hold gesture only while the menu is closed.
         */
        private val OK_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
        )

        // D-Pad-Richtungen im Uhrzeigersinn
        private val DPAD_DIRECTIONS = listOf(
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
        )

        /** Richtung um [degrees] (90°-Schritte) im Uhrzeigersinn weiterdrehen.
         *  Nicht-Richtungs-Tasten bleiben unberührt. */
        fun rotateDpad(keyCode: Int, degrees: Int): Int {
            // Key codes outside DPAD_DIRECTIONS return unchanged.
            val index = DPAD_DIRECTIONS.indexOf(keyCode)
            if (index < 0) return keyCode
            // degrees / 90 is the number of quarter turns, wrapped by % 4. Example: LEFT (index 3)
            // at 270° gives (3 + 3) % 4 = 2, which is DOWN.
            return DPAD_DIRECTIONS[(index + degrees / 90) % 4]
        }
    }
}

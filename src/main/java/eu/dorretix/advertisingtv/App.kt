/*
 * Builds and starts the player's component graph once per process. onCreate creates storage,
 * clock, API, content, update, heartbeat/controller and play-report objects in dependency order,
 * then launches their loops on one IO scope. Heartbeat callbacks feed the shared flows live and
 * orientation, and the network watcher feeds networkGate; other components observe these fields.
 * Persisted runtime values seed orientation and the clock before any loop starts. The lateinit
 * properties are valid only after onCreate has assigned them.
 */
package eu.dorretix.advertisingtv

import android.app.Application
import android.os.Build
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager
import eu.dorretix.advertisingtv.content.ContentRepository
import eu.dorretix.advertisingtv.content.HttpMediaDownloader
import eu.dorretix.advertisingtv.core.AppConfig
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.core.Orientation
import eu.dorretix.advertisingtv.core.ServerClock
import eu.dorretix.advertisingtv.data.api.DeviceInfo
import eu.dorretix.advertisingtv.data.api.FakeSignageApi
import eu.dorretix.advertisingtv.data.api.HttpSignageApi
import eu.dorretix.advertisingtv.data.api.SignageApi
import eu.dorretix.advertisingtv.data.store.FileDeviceStorage
import eu.dorretix.advertisingtv.data.store.KeystoreTokenCipher
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.domain.DeviceController
import eu.dorretix.advertisingtv.kiosk.AppRestarter
import eu.dorretix.advertisingtv.kiosk.CrashRestartHandler
import eu.dorretix.advertisingtv.kiosk.KioskManager
import eu.dorretix.advertisingtv.kiosk.NetworkWatcher
import eu.dorretix.advertisingtv.kiosk.NoNetworkGate
import eu.dorretix.advertisingtv.report.FileReportStore
import eu.dorretix.advertisingtv.report.PlayReporter
import eu.dorretix.advertisingtv.report.ReportSender
import eu.dorretix.advertisingtv.sync.AndroidDeviceStatus
import eu.dorretix.advertisingtv.sync.HeartbeatLoop
import eu.dorretix.advertisingtv.sync.LiveChannel
import eu.dorretix.advertisingtv.update.PackageApkInstaller
import eu.dorretix.advertisingtv.update.UpdateManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Service-Locator der Anwendung. Die [controller] wird einmalig erzeugt und
 * gestartet.
 */
class App : Application() {

    /**
     * SupervisorJob keeps a failing child, such as the update loop, report sender or a collector,
     * from cancelling its siblings. All of them run on the IO dispatcher unless they switch
     * context.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Netz-Watchdog: einzige Instanz, gespeist vom [eu.dorretix.advertisingtv.kiosk.NetworkWatcher]. */
    val networkGate = NoNetworkGate(appScope)

    /** Soll-Sender für Live-TV, gesetzt vom Heartbeat (null = Playlist). */
    val live = MutableStateFlow<LiveChannel?>(null)

    /** Bildschirm-Orientierung, gesetzt vom Heartbeat. */
    val orientation = MutableStateFlow(Orientation.LANDSCAPE)

    /**
     * Created lazily on first use. It is the base for the API client and also for the media
     * client, which newBuilder derives from it. Timeouts are 15 s to connect, 30 s per read and 60
     * s for the whole call, with retry on connection failure.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Each lateinit is assigned exactly once in onCreate, and private set blocks reassignment from
     * outside. Reading one before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var controller: DeviceController
        private set
    lateinit var clock: ServerClock
        private set
    lateinit var deviceStatus: AndroidDeviceStatus
        private set
    lateinit var content: ContentRepository
        private set

    /** Geräte-Speicher. */
    lateinit var storage: FileDeviceStorage
        private set
    lateinit var updates: UpdateManager
        private set

    /** Abspielbericht-Spooler. */
    lateinit var reporter: PlayReporter
        private set
    lateinit var reportSender: ReportSender
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed before any other setup, so exceptions thrown later in onCreate are covered as
        // well.
        CrashRestartHandler.install(this)
        AppLog.i(
            "Start ${AppConfig.appVersion} (${AppConfig.versionCode}), " +
                "Server ${AppConfig.serverBaseUrl}" +
                if (AppConfig.useFakeApi) " [FAKE-API]" else ""
        )
        val startedAtMillis = System.currentTimeMillis()

        // noBackupFilesDir is excluded from Android auto-backup, so the stored device data is not
        // copied off the device by backup.
        storage = FileDeviceStorage(noBackupFilesDir, KeystoreTokenCipher())
        val runtime = storage.loadRuntime()
        // Orientation and clock come from the last persisted runtime, so they are correct before
        // the first heartbeat. A null timezone falls back to ServerClock.DEFAULT_ZONE.
        orientation.value = Orientation.from(runtime.orientation)
        clock = ServerClock(
            zoneId = runtime.timezone ?: ServerClock.DEFAULT_ZONE,
            offsetMs = runtime.clockOffsetMs
        )
        deviceStatus = AndroidDeviceStatus(this)

        val api = createApi()
        // Medien-Client mit langem Timeout für große Videos; der Downloader
        // bekommt den Host des Servers mit.
        val mediaClient = httpClient.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS) // unbegrenzt: Dateien groß
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // toHttpUrlOrNull yields null when serverBaseUrl does not parse, so the downloader then
        // receives a null host. The update downloader below is always given null.
        val downloader = HttpMediaDownloader(
            mediaClient,
            AppConfig.serverBaseUrl.toHttpUrlOrNull()?.host
        )
        // freeBytes is a lambda, so each call queries StatFs again and reports the current free
        // space, not the value at startup.
        content = ContentRepository(
            api = api,
            downloader = downloader,
            dir = File(filesDir, "content"),
            freeBytes = { StatFs(filesDir.absolutePath).availableBytes },
        )
        // Loads previously stored content before the controller starts, so earlier downloads are
        // available at once.
        content.loadPersisted()

        val installer = PackageApkInstaller(this, AppConfig.versionCode)
        // runCatching discards any exception, so a failed cleanup of old install sessions cannot
        // abort startup.
        runCatching { installer.abandonStaleSessions() }
        // token and deviceId are lambdas read from storage on every use, so values written after
        // pairing are picked up. deviceId is null while no identity is stored.
        updates = UpdateManager(
            api = api,
            downloader = HttpMediaDownloader(mediaClient, null),
            dir = File(cacheDir, "update"),
            installer = installer,
            appId = AppConfig.appId,
            currentVersionCode = AppConfig.versionCode,
            token = { storage.loadToken() },
            deviceId = { storage.loadIdentity()?.deviceId },
            onError = { deviceStatus.reportError(it) },
            requireHttps = true,
        )
        // Started before controller.start, independently of the pairing state.
        appScope.launch { updates.run() }

        controller = DeviceController(
            api = api,
            storage = storage,
            deviceInfo = ::collectDeviceInfo,
            heartbeat = HeartbeatLoop(
                api = api,
                storage = storage,
                clock = clock,
                status = deviceStatus,
                content = content,
                restartApp = { AppRestarter.restartNow(this) },
                onlineSinceWall = startedAtMillis,
                appVersion = AppConfig.appVersion,
                versionCode = AppConfig.versionCode,
                // Soll-Sender für Live-TV übernehmen; Wechsel wird protokolliert.
                onLive = {
                    if (it?.channelId != live.value?.channelId) {
                        // Logs only when the channel id changes, for example from null to a
                        // channel or from one channel to another. The value is still assigned
                        // every time, so a new object with the same id replaces the old one,
                        // although MutableStateFlow does not emit when the new value equals the
                        // current one.
                        AppLog.i(
                            if (it == null) "Live-TV: Playlist" else "Live-TV: Soll-Sender $it"
                        )
                    }
                    live.value = it
                },
                onOrientation = { orientation.value = it },
                // Server-Update-Hinweis: ohne Versionscode sofort prüfen.
                onUpdateHint = { versionCode ->
                    if (versionCode == null) updates.requestCheck()
                    else updates.onServerHint(versionCode)
                },
                isUpdating = { updates.isUpdating },
            ),
            content = content,
            scope = appScope,
        )

        // Abspielbericht: Spooler + Sender.
        val reportDir = File(filesDir, "report")
        val reportStore = FileReportStore(reportDir)
        // format and formatPrecise both map to clock.formatWallMillis, so they produce the same
        // output.
        reporter = PlayReporter(
            store = reportStore,
            wallNow = { clock.wallNow() },
            format = { clock.formatWallMillis(it) },
            playlistVersion = { content.active.value?.playlist?.version },
            formatPrecise = { clock.formatWallMillis(it) },
        )
        reportSender = ReportSender(
            api = api,
            store = reportStore,
            token = { storage.loadToken() },
            deviceId = { storage.loadIdentity()?.deviceId },
            appVersion = AppConfig.appVersion,
            wallNow = { clock.wallNow() },
        )
        // The sender shares reportStore with the reporter, so it reads the same spool the reporter
        // writes.
        appScope.launch { reportSender.run() }

        // Beim Entkoppeln wird das Abspielprotokoll geschlossen und verworfen.
        appScope.launch {
            // Starts as false, so the first emitted state never triggers a discard. Both Paired
            // and Disabled count as paired. A change such as Paired to any other state closes the
            // reporter first and only then clears the store, so no open writer is left on the
            // deleted files.
            var wasPaired = false
            controller.state.collect { appState ->
                val isPaired = appState is AppState.Paired || appState is AppState.Disabled
                if (wasPaired && !isPaired) {
                    reporter.close()
                    reportStore.clear()
                    AppLog.i("Abspielprotokoll verworfen (entkoppelt)")
                }
                wasPaired = isPaired
            }
        }

        // Device-owner policies are applied before the controller starts.
        KioskManager.applyDeviceOwnerPolicies(this)
        controller.start()
        DebugCommands.register(this)

        // Netz-Watchdog: der Watcher speist den NoNetworkGate; sobald wieder
        // Netz da ist, wird der Kiosk-Zustand auf dem Main-Thread wiederhergestellt.
        NetworkWatcher(this, networkGate).start()
        // Every false emission restores the kiosk state. withContext moves that restore onto the
        // main thread.
        appScope.launch {
            networkGate.noNetwork.collect { noNetwork ->
                if (!noNetwork) {
                    withContext(Dispatchers.Main) {
                        KioskManager.restoreAfterNetwork(this@App)
                    }
                }
            }
        }
    }

    /**
     * AppConfig.useFakeApi selects the fake API. The HTTP variant reuses the shared client and
     * sends the app version and Android release in its User-Agent.
     */
    private fun createApi(): SignageApi = if (AppConfig.useFakeApi) {
        FakeSignageApi()
    } else {
        HttpSignageApi(
            client = httpClient,
            apiUrl = AppConfig.apiUrl,
            userAgent = "iM-ADVERTISING-TV/${AppConfig.appVersion} " +
                "(Android ${Build.VERSION.RELEASE})"
        )
    }

    /**
     * getRealMetrics includes system bars in the size. If WindowManager or the display is null,
     * metrics keep their zero defaults and the reported screen size is 0×0. orEmpty turns null
     * Build fields into empty strings.
     */
    internal fun collectDeviceInfo(): DeviceInfo {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(WindowManager::class.java)?.defaultDisplay?.getRealMetrics(metrics)
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            android = Build.VERSION.RELEASE.orEmpty(),
            screenW = metrics.widthPixels,
            screenH = metrics.heightPixels
        )
    }

}

package eu.dorretix.advertisingtv.kiosk

import eu.dorretix.advertisingtv.core.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Meldet „kein Netz“ erst, wenn die Verbindung länger als die Schonfrist [graceMs]
 * fehlt. Jede Rückkehr der Verbindung setzt den Zustand SOFORT zurück.
 */
class NoNetworkGate(
    private val scope: CoroutineScope,
    private val graceMs: Long = GRACE_MS,
) {
    private val _noNetwork = MutableStateFlow(false)
    val noNetwork: StateFlow<Boolean> = _noNetwork.asStateFlow()

    /**
     * null means no report yet, so the first call always passes the check below.
     */
    private var connected: Boolean? = null
    private var timer: Job? = null

    /** Wird vom [NetworkWatcher] bei jeder Verbindungsänderung gemeldet. */
    @Synchronized
    fun onConnected(isConnected: Boolean) {
        // Synchronized because reports come from network callback threads.
        if (connected == isConnected) return // unverändert — kein Neustart des Timers
        connected = isConnected
        // Cancelled first so a timer from an earlier loss cannot set noNetwork after reconnecting.
        timer?.cancel()
        if (isConnected) {
            if (_noNetwork.value) AppLog.i("Netzwerk wieder verbunden")
            _noNetwork.value = false
        } else {
            // Example: with 45 000 ms, a loss reconnected after 30 s never shows; staying lost
            // past 45 s does.
            timer = scope.launch {
                delay(graceMs)
                AppLog.w("Kein WLAN/LAN seit ${graceMs / 1000} s")
                _noNetwork.value = true
            }
        }
    }

    companion object {
        const val GRACE_MS = 45_000L
    }
}

package eu.dorretix.advertisingtv.report

import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.data.api.ApiErrorCode
import eu.dorretix.advertisingtv.data.api.ApiResult
import eu.dorretix.advertisingtv.data.api.ReportRequest
import eu.dorretix.advertisingtv.data.api.SignageApi
import kotlinx.coroutines.delay

/**
 * Sendet das Abspielprotokoll an das Backend. Ein Block enthält bis zu 500 Einträge;
 * ist mehr im Puffer, wird der Puffer abgetragen bis er leer ist oder der Server Pause signalisiert
 * (too_many_requests berücksichtigen).
 *
 * Versendete Einträge werden aus dem Puffer entfernt, erst NACH der Antwort des Servers
 * (eigenes 3×-invalid_request-Verwerfen eingeschlossen — ein Dauerfehler darf den Puffer nicht für
 * immer verstopfen). Solange die Antwort ausbleibt: im Puffer, mit dem nächsten Block nachreichen.
 */
class ReportSender(
    private val api: SignageApi,
    private val store: ReportStore,
    private val token: () -> String?,
    private val deviceId: () -> String?,
    private val appVersion: String,
    private val wallNow: () -> Long,
) {
    companion object {
        const val INTERVAL_MS = 5 * 60 * 1000L
        const val CHECK_MS = 15 * 1000L
        const val BATCH = 500
        const val MAX_INVALID = 3
        /**
         * The server's pause is raised to at least this value. Retry-After 3 gives 10000 ms, and a
         * missing value gives 60000 ms.
         */
        private const val RETRY_MIN_MS = 10 * 1000L
        const val BACKLOG_GAP_MS = 2 * 1000L
    }

    private var invalidInRow = 0

    suspend fun run() {
        var lastSent = wallNow()
        while (true) {
            delay(CHECK_MS)
            // Sending starts when the interval has elapsed or a full batch is waiting. With a 15 s
            // check, a full buffer waits at most about 15 s.
            if (wallNow() - lastSent < INTERVAL_MS && store.count() < BATCH) continue
            lastSent = wallNow()
            var wait = sendAll()
            // Only a too_many_requests pause keeps this loop going; every other outcome returns 0
            // and waits for the next check.
            while (wait > 0) {
                delay(wait)
                wait = sendAll()
            }
        }
    }

    /**
     * Trägt den Puffer ab. Liefert die Wartezeit danach: 0 = nichts weiter zu tun (auch nach
     * Fehlern); >0 = Wartezeit bis zum nächsten Versuch nach too_many_requests.
     */
    suspend fun sendAll(): Long {
        store.prune(wallNow())
        while (true) {
            // Without a token or device id the pass ends and all entries stay buffered.
            val tk = token() ?: return 0
            val dev = deviceId() ?: return 0
            val batch = store.peek(BATCH)
            if (batch.isEmpty()) return 0
            // The dropped count is reset only after a successful send, so it is repeated with
            // every batch until the server accepts one.
            val dropped = store.dropped().takeIf { it > 0 }
            when (val r = api.report(tk, ReportRequest(dev, appVersion, batch, dropped))) {
                is ApiResult.Ok -> {
                    invalidInRow = 0
                    store.removeFirst(batch.size)
                    if (dropped != null) store.resetDropped()
                    if (r.value.rejected.isNotEmpty()) {
                        AppLog.w("Abspielprotokoll: " + r.value.rejected.size + " Einträge abgelehnt")
                    }
                    AppLog.i(
                        "Abspielprotokoll gesendet: ${batch.size} (neu ${r.value.accepted}, doppelt ${r.value.duplicates})",
                    )
                }
                is ApiResult.NetworkFailure -> return 0
                is ApiResult.Error -> when (r.code) {
                    ApiErrorCode.UNPAIRED -> {
                        AppLog.w("Abspielprotokoll: entkoppelt – Puffer verworfen")
                        // Entries recorded while paired are never sent once the device is
                        // unpaired.
                        store.clear()
                        return 0
                    }
                    ApiErrorCode.TOO_MANY_REQUESTS -> return maxOf(RETRY_MIN_MS, (r.retryAfterSeconds ?: 60) * 1000L)
                    ApiErrorCode.INVALID_REQUEST -> {
                        // This counts consecutive rejections across passes and is reset by any
                        // success. The third rejection in a row discards the batch, and the loop
                        // moves on to the next one.
                        invalidInRow++
                        if (invalidInRow >= MAX_INVALID) {
                            AppLog.e("Abspielprotokoll: Block 3× abgelehnt – ${batch.size} Einträge verworfen")
                            store.removeFirst(batch.size)
                            invalidInRow = 0
                        } else {
                            return 0
                        }
                    }
                    else -> {
                        AppLog.w("Abspielprotokoll: Fehler ${r.code} (HTTP ${r.httpStatus}) – später erneut")
                        return 0
                    }
                }
            }
            if (store.count() > 0) delay(BACKLOG_GAP_MS) // Rückstand zügig abtragen, nicht erst im nächsten Takt
        }
    }
}

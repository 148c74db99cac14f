package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.ActiveContent
import eu.dorretix.advertisingtv.core.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Steuert nur die ZEIT: wann wird gewechselt und wann ist Schluss.
 *
 * Woher der nächste Inhalt kommt (Reihenfolge, Quoten, Datei),
 * entscheidet der [PlaybackPlanner].
 *
 * Unabhängig von Hardware und Player, dadurch eigenständig testbar
 * (Zeit via [nowMs] injizierbar, Timing via [scope]).
 */
class PlaybackController(
    private val planner: PlaybackPlanner,
    private val scope: CoroutineScope,
    private val onPlaying: (PlayStep?) -> Unit = {},
    private val failurePauseMs: Long = 10_000L,
    private val tickMs: Long = 1_000L,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    companion object {
        /** Nach so vielen Fehlern hintereinander wird kurz gepausiert. */
        const val MAX_FAILURES = 10
        /** Kürzester Restlauf, ab dem ein Abschnitt fortgesetzt wird. */
        private const val MIN_RESUME_MS = 500L
    }

    /** Optionaler Zusatzhörer. */
    var events: PlaybackEvents? = null

    private val _step = MutableStateFlow<PlayStep?>(null)
    val step: StateFlow<PlayStep?> = _step.asStateFlow()

    private var content: ActiveContent? = null
    private var seq = 0L
    private var stepStartedAt = 0L
    private var consecutiveFailures = 0
    private var paused = false
    private var pausedAt = 0L
    private var pausedStep: PlayStep? = null

    init {
        // Zeitplanrahmen kann mitten im Bild enden – dann wird
        // hart umgeschaltet.
        scope.launch {
            while (isActive) {
                delay(tickMs)
                if (paused) continue
                val current = _step.value ?: continue
                val active = content ?: continue
                if (planner.shouldInterrupt(active, current)) {
                    AppLog.i("Zeitplanwechsel – Abschnitt wird sofort beendet")
                    // Passing `interrupted` skips `onCompleted` but still clears the failure
                    // streak.
                    finished(current, interrupted = true)
                }
            }
        }
    }

    /** Inhalt (neu) setzen – leert oder startet den Ablauf. */
    fun setContent(c: ActiveContent?) {
        // Compared before `content` is overwritten. A null version on both sides counts as the
        // same generation, so it never triggers a reset.
        val sameGeneration = c?.playlist?.version == content?.playlist?.version
        content = c
        if (c == null) {
            planner.reset()
            pausedStep = null
            // While paused, idle is already published. `resume()` publishes it again if the
            // content is still null.
            if (!paused) show(null)
            return
        }
        // Neue Playlist-Version → Planer zurücksetzen.
        if (!sameGeneration) planner.reset()
        // Only starts playback when nothing is running. A running step keeps playing under the new
        // content until it reports `finished`.
        if (_step.value == null && !paused) startNext(previousFailed = false)
    }

    /**
     * Ablauf anhalten: der laufende Abschnitt wird gemerkt, danach
     * herrscht Leerlauf bis zum Fortsetzen.
     */
    fun pause() {
        if (paused) return
        paused = true
        pausedAt = nowMs()
        // This can be null when paused during idle. In that case `resume()` skips the continue
        // branch and asks the planner for the next step.
        pausedStep = _step.value
        AppLog.i("Playlist angehalten" +
            pausedStep?.let { " bei ${it.item?.id ?: "idle"} nach ${(pausedAt - stepStartedAt) / 1000} s" }.orEmpty())
        events?.onStep(null)
        _step.value = null
        onPlaying(null)
    }

    /**
     * Ausgesetzten Abschnitt wieder nehmen.
     *
     * – Gilt der gemerkte Zeitplan noch und bleibt genug Restzeit,
     *   läuft der Abschnitt mit der Restdauer weiter.
     * – Sonst regulärer Ablauf; war der gemerkte Zeitplan nicht mehr
     *   aktiv, wird der Planer vorher zurückgesetzt.
     */
    fun resume() {
        if (!paused) return
        paused = false
        // Clamped so that a clock set backwards never shifts the planner clock negatively.
        val pauseMs = (nowMs() - pausedAt).coerceAtLeast(0)
        planner.shiftClock(pauseMs)

        val frozen = pausedStep
        pausedStep = null
        val active = content
        if (active == null) { show(null); return }

        val stillActive = frozen != null &&
            planner.activeScheduleId(active) == frozen.scheduleId
        // `stepStartedAt` is left untouched by `pause()`, so this is the time played before the
        // pause. Example: a 30 s step paused after 12 s resumes with 18 s remaining.
        val playedMs = (pausedAt - stepStartedAt).coerceAtLeast(0)
        val remaining = frozen?.durationMs?.minus(playedMs) ?: 0L

        // A remainder under 500 ms is not worth resuming, so the next step starts instead.
        if (frozen != null && stillActive && remaining >= MIN_RESUME_MS) {
            AppLog.i("Playlist fortgesetzt bei ${frozen.item?.id ?: "idle"} " +
                "(+${playedMs / 1000} s), Pause ${pauseMs / 1000} s")
            // A new seq makes any late `finished()` or `shown()` for the frozen step fail the seq
            // check.
            seq++
            show(frozen.copy(
                seq = seq,
                durationMs = remaining,
                // Nur springbare Inhalte setzen an der Abspielstelle fort,
                // alle anderen starten von vorn.
                startOffsetMs = frozen.item?.takeIf { it.seekable }?.let { frozen.startOffsetMs + playedMs } ?: 0L,
            ))
            return
        }
        if (frozen != null && !stillActive) {
            AppLog.i("Gemerkter Zeitplan nicht mehr aktiv – regulär weiter")
            planner.reset()
        }
        startNext(previousFailed = false)
    }

    /** Meldung "Abschnitt abgespielt". failed/interrupted zählen nicht als abgeschlossen. */
    fun finished(step: PlayStep, failed: Boolean = false, interrupted: Boolean = false) {
        if (paused) return             // Aussetzer darf den Ablauf nicht beenden
        // Doppelmeldung oder veraltete Generation ignorieren.
        if (_step.value?.seq != step.seq) return

        if (!failed && !interrupted) events?.onCompleted(step)

        if (failed) {
            consecutiveFailures++
            AppLog.w("Inhalt ${step.item?.id} nicht abspielbar – übersprungen")
        } else {
            consecutiveFailures = 0
        }

        // The counter is reset here, so after the idle pause the next failure streak counts from
        // zero again.
        if (failed && consecutiveFailures >= MAX_FAILURES) {
            AppLog.e("$MAX_FAILURES Fehler hintereinander – Pause ${failurePauseMs / 1000} s")
            consecutiveFailures = 0
            // Leerlauf mit fester Wartezeit, danach geht es weiter.
            seq++
            show(PlayStep(seq, null, null, durationMs = failurePauseMs, scheduleId = step.scheduleId))
            return
        }
        startNext(previousFailed = failed)
    }

    // Nächsten Inhalt vom Planer holen; ohne Inhalt Leerlauf.
    private fun startNext(previousFailed: Boolean) {
        val active = content ?: run { show(null); return }
        val candidate = planner.next(active, previousFailed)
        seq++
        show(PlayStep(seq, candidate.item, candidate.file, candidate.durationMs,
            candidate.startOffsetMs, candidate.scheduleId, candidate.campaign))
    }

    fun shown(step: PlayStep) {
        if (_step.value?.seq != step.seq) return
        events?.onShown(step)
    }

    private fun show(step: PlayStep?) {
        // Reset on every show, including idle. `pause()` and `resume()` measure played time from
        // here.
        stepStartedAt = nowMs()
        events?.onStep(step)
        _step.value = step
        onPlaying(step)
    }
}

package eu.dorretix.advertisingtv.report

import eu.dorretix.advertisingtv.data.api.ReportEntry
import eu.dorretix.advertisingtv.player.PlayStep
import eu.dorretix.advertisingtv.player.PlaybackEvents
import java.util.UUID

/**
 * Protokolliert jede Anzeige einer Werbung. Ein Eintrag entsteht NUR bei tatsächlicher
 * Anzeige (onShown) — mit Start, Dauer und ob der Schritt voll durchlaufen wurde
 * (onCompleted) oder vorher beendet wurde (nächster Schritt bzw. [close]).
 *
 * Dauer = Zeitspanne Anzeigebeginn→Ende, auf volle Sekunden gerundet; unter [MIN_SECONDS]
 * gibt es keinen Eintrag. Quelle: eigener Plan ("own") bzw. Kampagne eines Fremdkunden
 * ("foreign").
 *
 * Threading: Aufrufe dürfen von beliebigen Threads kommen → synchronisiert.
 *
 * @param wallNow      Zeitpunkt in Wand-Epochen-ms.
 * @param format       Wand-Epochen-ms → Zeitstempel, fließt als startedAt in den Eintrag.
 * @param playlistVersion aktuelle Playlist-Version für den Eintrag.
 * @param newId        Fabrik für die Eintrags-ID.
 * @param formatPrecise wie [format]; der Wert zum Ende der Anzeige fließt als
 *                     endedAt in den Eintrag.
 */
class PlayReporter(
    private val store: ReportStore,
    private val wallNow: () -> Long,
    private val format: (Long) -> String,
    private val playlistVersion: () -> String?,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val formatPrecise: (Long) -> String = format,
) : PlaybackEvents {

    private class Open(val step: PlayStep) {
        var shownAt: Long? = null
        var completed = false
    }

    private var open: Open? = null

    @Synchronized
    override fun onStep(step: PlayStep?) {
        closeOpen() // ein noch offener Schritt (ohne Abschluss-Event) wird aktiv beendet
        // A null step, or one without an item, only closes the previous step and opens nothing.
        open = step?.takeIf { it.item != null }?.let { Open(it) }
    }

    @Synchronized
    override fun onShown(step: PlayStep) {
        val o = open ?: return
        // Only the first onShown for the current seq sets the start; repeats and events for other
        // steps leave it unchanged.
        if (o.step.seq == step.seq && o.shownAt == null) o.shownAt = wallNow()
    }

    @Synchronized
    override fun onCompleted(step: PlayStep) {
        val o = open ?: return
        // An onCompleted for another seq still closes the open step, but records it as not
        // completed.
        if (o.step.seq == step.seq) o.completed = true
        closeOpen()
    }

    /** Versorgung endet ohne onStep(null): offenen Schritt beenden. */
    @Synchronized
    fun close() = closeOpen()

    private fun closeOpen() {
        val o = open ?: return
        // The step is cleared before the early returns, so each step is reported at most once,
        // even if it was never shown.
        open = null
        val shownAt = o.shownAt ?: return // nie sichtbar gewesen → kein Eintrag
        val item = o.step.item ?: return
        val endedAt = wallNow()
        // Adding 500 before integer division rounds to the nearest second: 1499 ms gives 1 s, 1500
        // ms gives 2 s, and 499 ms gives 0, which produces no entry.
        val durationSec = ((endedAt - shownAt + 500) / 1000).toInt() // auf volle Sekunden gerundet
        if (durationSec < MIN_SECONDS) return
        store.add(
            startedAtWallMs = shownAt,
            entry = ReportEntry(
                id = newId(),
                item = item.id,
                source = if (o.step.campaign != null) SOURCE_FOREIGN else SOURCE_OWN,
                schedule = o.step.scheduleId,
                campaign = o.step.campaign,
                startedAt = format(shownAt),
                duration = durationSec,
                completed = o.completed,
                playlistVersion = playlistVersion(),
                endedAt = formatPrecise(endedAt),
            ),
        )
    }

    companion object {
        const val MIN_SECONDS = 1
        const val SOURCE_OWN = "own"
        const val SOURCE_FOREIGN = "foreign"
    }
}

/*
 * Decides, on each call to next, which item plays for how long, or returns an idle candidate. The
 * active schedule comes from ScheduleEvaluator in the playlist's time zone. A session keyed by
 * schedule id, anchor and playlist version holds the state, which is reset whenever that key
 * changes. The offset since the anchor, minus paused time, drives either free mode (a repeating
 * timeline, each entry once per cycle) or slot mode (a cursor walking the own slot, an optional
 * foreign slot, then the next hour). Items are checked for playability before being returned, and
 * unplayable ones are reported through onSkip.
 */
package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.ActiveContent
import eu.dorretix.advertisingtv.content.ForeignSlot
import eu.dorretix.advertisingtv.content.MediaItem
import eu.dorretix.advertisingtv.content.Schedule
import eu.dorretix.advertisingtv.content.TimelineEntry
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Plant die Wiedergabe anhand des aktiven Zeitplans.
 *
 * - Freier Modus: die Zeitleiste wiederholt sich zyklisch, jeder Eintrag
 *   spielt höchstens einmal pro Zyklus, Lücken werden mit Idle gefüllt.
 * - Slot-Modus: jede "Stunde" besteht aus dem eigenen Slot und optional einem
 *   gültigen Fremd-Slot; der Einstieg erfolgt per Seek in den laufenden Eintrag.
 *
 * - youtube-/web-Items: nur mit Netz (isOnline), sonst werden sie übersprungen.
 * - Nicht abspielbare Items werden über [onSkip] gemeldet und übersprungen.
 */
class TimelinePlanner(
    private val nowMs: () -> Long,
    private val fallbackZone: () -> ZoneId,
    private val counter: ForeignCounter,
    private val onSkip: (String) -> Unit = {},
    private val maxIdleMs: Long = 5_000L,
    private val isOnline: () -> Boolean = { true },
) : PlaybackPlanner {

    // Equality of this data class decides whether state survives between calls; a new schedule id,
    // anchor or playlist version starts over.
    private data class Session(val scheduleId: Int, val anchorMs: Long, val version: String)

    // window is the hour index, foreign is the foreign slot being played (null for the own slot),
    // and index is the position in that list; nextSlots mutates it in place.
    private class Cursor(var window: Int, var foreign: ForeignSlot?, var index: Int)

    // While this is null, shiftClock ignores pauses.
    private var session: Session? = null
    /** Freier Modus: ein Eintrag spielt nur 1× pro (Zyklus, Eintragsindex). */
    private var freePlayed: Pair<Long, Int>? = null
    // Set by nextSlots only on the first slot-mode call of a session; later calls advance it
    // instead of recomputing from the clock.
    private var cursor: Cursor? = null

    /**
     * Kumulierte Zeit, um die die Wiedergabe angehalten war. Wird vom Versatz
     * zum Anker abgezogen, sodass die Position danach dort weiterläuft, wo sie
     * stand.
     */
    private var shiftMs = 0L

    override fun reset() {
        session = null
        freePlayed = null
        cursor = null
        shiftMs = 0L
    }

    // Only positive pauses inside a session are added; reset sets the total back to 0.
    override fun shiftClock(ms: Long) {
        if (session != null && ms > 0) shiftMs += ms
    }

    // Null when no schedule is active at the current time.
    override fun activeScheduleId(content: ActiveContent): Int? =
        ScheduleEvaluator.active(content.playlist, Instant.ofEpochMilli(nowMs()).atZone(zone(content)))?.schedule?.id

    override fun next(content: ActiveContent, @Suppress("UNUSED_PARAMETER") previousFailed: Boolean): Candidate {
        val now = nowMs()
        val zone = zone(content)
        val zdt = Instant.ofEpochMilli(now).atZone(zone)
        // With no active schedule, all state is cleared and the planner idles for maxIdleMs
        // without a schedule id.
        val act = ScheduleEvaluator.active(content.playlist, zdt) ?: run {
            reset()
            return idle(maxIdleMs, null)
        }
        val schedule = act.schedule
        val anchorMs = act.anchor.toInstant().toEpochMilli()
        val sess = Session(schedule.id, anchorMs, content.playlist.version)
        // For example, a new playlist version discards the cursor, freePlayed and the accumulated
        // shift.
        if (sess != session) {
            reset()
            session = sess
        }
        // Example: now minus anchor is 10000 and the shift is 3000, so the offset is 7000. The
        // value is clamped so a large shift never yields a negative offset.
        val offsetMs = (now - anchorMs - shiftMs).coerceAtLeast(0L)
        // Any mode other than "slots" uses free mode.
        return if (schedule.mode == "slots") {
            // Die Gültigkeit der Fremd-Slots hängt vom aktuellen Datum ab.
            nextSlots(content, schedule, offsetMs, zdt.toLocalDate())
        } else {
            nextFree(content, schedule, offsetMs)
        }
    }

    // Video steps are never interrupted. Other steps end once the active schedule id differs from
    // theirs, including when no schedule is active.
    override fun shouldInterrupt(content: ActiveContent, current: PlayStep): Boolean {
        if (current.isVideo) return false
        val zdt = Instant.ofEpochMilli(nowMs()).atZone(zone(content))
        return ScheduleEvaluator.active(content.playlist, zdt)?.schedule?.id != current.scheduleId
    }

    private fun nextFree(content: ActiveContent, s: Schedule, offsetMs: Long): Candidate {
        // Example: a length of 60 s and an offset of 130000 give cycle 2 and posMs 10000.
        val cycleMs = s.length * 1000L
        val cycle = offsetMs / cycleMs
        val posMs = offsetMs % cycleMs
        // Entries cover the half-open range [start, end) in seconds, and the first match wins.
        val idx = s.timeline.indexOfFirst { posMs >= it.start * 1000L && posMs < it.end * 1000L }
        if (idx < 0) {
            // In a gap, the planner idles until the next entry starts, or until the cycle ends.
            // Example: posMs 10000 and a next start of 15 s give 5000 ms, capped by idle().
            val nextStart = s.timeline.firstOrNull { it.start * 1000L > posMs }?.start?.times(1000L) ?: cycleMs
            return idle(nextStart - posMs, s.id)
        }
        val entry = s.timeline[idx]
        val remainingMs = entry.end * 1000L - posMs
        // Item pro Zyklus nur einmal; danach Idle bis Eintragsende.
        if (freePlayed == (cycle to idx) || remainingMs < MIN_PLAY_MS) {
            return idle(remainingMs, s.id)
        }
        // The entry is marked before the playability check, so a failing item is not retried
        // within the same cycle.
        freePlayed = cycle to idx
        val item = content.playlist.item(entry.item)
        val (ok, file) = playable(content, item)
        if (item == null || !ok) {
            onSkip("Inhalt ${entry.item} nicht abspielbar")
            return idle(remainingMs, s.id)
        }
        // Playback runs to the entry end. Example: an entry starting at 5 s with posMs 8000 gives
        // a seek of 3000 if the item is seekable.
        return Candidate(
            item = item,
            file = file,
            durationMs = remainingMs,
            startOffsetMs = if (item.seekable) posMs - entry.start * 1000L else 0L,
            scheduleId = s.id,
        )
    }

    private fun nextSlots(content: ActiveContent, s: Schedule, offsetMs: Long, today: LocalDate): Candidate {
        // One hour is two slots, own then foreign. Example: 300 s slots give hourMs 600000; with a
        // length of 3600 s, slotCount is 6.
        val slotMs = content.playlist.slotSeconds * 1000L
        val hourMs = 2 * slotMs
        val slotCount = maxOf(1, (s.length * 1000L / hourMs).toInt())
        // Entries are grouped by the hour their start falls in; entries starting beyond the last
        // hour belong to no group.
        val entriesPerHour = (0 until slotCount).map { hr ->
            s.timeline.filter { it.start * 1000L / hourMs == hr.toLong() }
        }
        // Gültige Fremd-Slots für das aktuelle Datum.
        val validForeign = ScheduleEvaluator.validForeignSlots(content.playlist, today)

        val cur: Cursor
        var seekMs: Long
        val sameSession = cursor
        // Later calls in the same session just take the next entry from the start.
        if (sameSession != null) {
            cur = sameSession
            seekMs = 0        // nächster Eintrag beginnt von vorn
            cur.index += 1
        } else {
            val posMs = offsetMs % (s.length * 1000L)
            // Clamped to the last hour when the length is not a multiple of hourMs.
            val hour = (posMs / hourMs).toInt().coerceAtMost(slotCount - 1)
            val hourStart = hour * hourMs
            val within = posMs - hourStart
            // In the first half, the planner joins the own entries, whose times are relative to
            // the hour start.
            if (within < slotMs) {
                val (start, seek) = findJoin(entriesPerHour[hour], within, hourStart)
                cur = Cursor(hour, null, start)
                seekMs = seek
            } else {
                if (validForeign.isNotEmpty()) {
                    // The counter chooses the foreign slot modulo the number of valid slots; it
                    // increments only after a foreign slot has finished.
                    val pick = validForeign[(counter.get() % validForeign.size).toInt()]
                    // Foreign entry times are relative to the foreign half, so the base is 0.
                    val (start, seek) = findJoin(pick.entries, within - slotMs, 0L)
                    cur = Cursor(hour, pick, start)
                    seekMs = seek
                } else {
                    // Kein gültiger Fremd-Slot → weiter mit der nächsten Stunde
                    cur = Cursor((hour + 1) % slotCount, null, 0)
                    seekMs = 0
                }
            }
            cursor = cur
        }
        // Schutz vor Endlosschleifen: nach begrenzt vielen Schritten ohne
        // spielbaren Inhalt wird Idle geliefert.
        val guard = slotCount * 4 + 4 * (validForeign.sumOf { it.entries.size } + 1) + s.timeline.size + 8
        repeat(guard) {
            val scope = cur.foreign?.entries ?: entriesPerHour[cur.window.coerceIn(0, slotCount - 1)]
            if (cur.index >= scope.size) {
                // Liste zu Ende: nach dem eigenen Slot folgt ggf. ein Fremd-Slot,
                // danach die nächste Stunde.
                if (cur.foreign == null && validForeign.isNotEmpty()) {
                    cur.foreign = validForeign[(counter.get() % validForeign.size).toInt()]
                } else {
                    if (cur.foreign != null) counter.increment()
                    cur.foreign = null
                    cur.window = (cur.window + 1) % slotCount
                }
                cur.index = 0
                seekMs = 0
                return@repeat
            }
            val entry = scope[cur.index]
            val item = content.playlist.item(entry.item)
            val (ok, file) = playable(content, item)
            if (item == null || !ok) {
                onSkip("Inhalt ${entry.item} nicht abspielbar – übersprungen")
                cur.index += 1
                seekMs = 0
                return@repeat
            }
            // seekMs is non-zero only for the joined entry. Example: 30 s with a seek of 12000
            // plans 18000 ms, even when a non-seekable item starts at 0.
            val plannedMs = entry.duration * 1000L - seekMs
            if (plannedMs < MIN_PLAY_MS) {
                cur.index += 1
                seekMs = 0
                return@repeat
            }
            // campaign is set only for foreign entries.
            return Candidate(
                item = item,
                file = file,
                durationMs = plannedMs,
                startOffsetMs = if (item.seekable) seekMs else 0,
                scheduleId = s.id,
                campaign = cur.foreign?.campaign,
            )
        }
        // Nichts Spielbares gefunden → Idle
        return idle(maxIdleMs, s.id)
    }

    /** Erster Eintrag, der nach [offsetMs] endet → (Index, Seek innerhalb des Eintrags). */
    private fun findJoin(entries: List<TimelineEntry>, offsetMs: Long, base: Long): Pair<Int, Long> {
        // base shifts entry times into the list's own frame. Example: with hourStart 600000, an
        // end of 620 s becomes 20000.
        val idx = entries.indexOfFirst { it.end * 1000L - base > offsetMs }
        // If no entry ends after the offset, the index points past the end, so the loop switches
        // lists at once.
        if (idx < 0) return entries.size to 0L
        // Clamped to 0 when the offset lies in a gap before the entry starts.
        val seek = (offsetMs - (entries[idx].start * 1000L - base)).coerceAtLeast(0)
        return idx to seek
    }

    // Downloaded items are playable only if their file is in content.files. YouTube and web items
    // depend on isOnline and carry no file, and any other type is unplayable.
    private fun playable(content: ActiveContent, item: MediaItem?): Pair<Boolean, File?> {
        if (item == null) return false to null
        if (item.needsDownload) {
            val f = content.files[item.id] ?: return false to null
            return true to f
        }
        return when (item.type) {
            MediaItem.TYPE_YOUTUBE, MediaItem.TYPE_WEB -> isOnline() to null
            else -> false to null
        }
    }

    // The duration is clamped to between 100 ms and maxIdleMs.
    private fun idle(ms: Long, scheduleId: Int?): Candidate =
        Candidate(null, null, ms.coerceIn(MIN_IDLE_MS, maxIdleMs), 0L, scheduleId)

    // A missing or invalid time zone falls back to fallbackZone.
    private fun zone(content: ActiveContent): ZoneId =
        content.playlist.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: fallbackZone()

    companion object {
        private const val MIN_PLAY_MS = 500L
        private const val MIN_IDLE_MS = 100L
    }
}

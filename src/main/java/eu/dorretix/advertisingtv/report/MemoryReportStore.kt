/*
 * Keeps (start time, entry) pairs in an ArrayDeque in insertion order, so peek, removeFirst and
 * prune all work from the front. prune's removals raise droppedCount until resetDropped or clear
 * resets it.
 */
package eu.dorretix.advertisingtv.report

import eu.dorretix.advertisingtv.data.api.ReportEntry
import kotlin.collections.ArrayDeque

/** Hält das Abspielprotokoll nur im Speicher. */
class MemoryReportStore : ReportStore {
    val entries = ArrayDeque<Pair<Long, ReportEntry>>()
    private var droppedCount = 0

    override fun add(startedAtWallMs: Long, entry: ReportEntry) { entries.addLast(startedAtWallMs to entry) }
    override fun count() = entries.size
    override fun peek(max: Int) = entries.take(max).map { it.second }
    /**
     * minOf keeps an oversized n from removing from an empty deque; n ≤ 0 removes nothing.
     */
    override fun removeFirst(n: Int) { repeat(minOf(n, entries.size)) { entries.removeFirst() } }

    override fun prune(nowWallMs: Long) {
        // Höchstens 60000 Einträge, keiner älter als 7 Tage.
        while (entries.size > ReportStore.MAX_ENTRIES) { entries.removeFirst(); droppedCount++ }
        // Stops at the first entry within MAX_AGE_MS, so an older entry behind it stays.
        while (entries.isNotEmpty() && nowWallMs - entries.first().first > ReportStore.MAX_AGE_MS) {
            entries.removeFirst(); droppedCount++
        }
    }

    override fun dropped() = droppedCount
    override fun resetDropped() { droppedCount = 0 }
    override fun clear() { entries.clear(); droppedCount = 0 }
}

package eu.dorretix.advertisingtv.report

import eu.dorretix.advertisingtv.data.api.ReportEntry

/**
 * Lokaler Puffer für das Abspielprotokoll. Chronologische Queue: Einträge werden in
 * Aufnahmereihenfolge gelesen und entfernt.
 *
 * Zwei Obergrenzen: [MAX_ENTRIES] Einträge und [MAX_AGE_MS] (7 Tage). Verdrängte Einträge
 * werden im Zähler [dropped] festgehalten, der mit dem nächsten Block ans Backend geht.
 */
interface ReportStore {
    fun add(startedAtWallMs: Long, entry: ReportEntry)
    /** Älteste zuerst; höchstens [max] Einträge. */
    fun peek(max: Int): List<ReportEntry>
    /** Entfernt die [n] ältesten Einträge (nach erfolgreichem/verworfenem Versand). */
    fun removeFirst(n: Int)
    fun clear()
    fun count(): Int
    fun dropped(): Int
    fun resetDropped()
    /** Verwirft Einträge, die älter als [MAX_AGE_MS] sind. */
    fun prune(nowWallMs: Long)

    companion object {
        // The cap equals 120 full send batches of 500 entries.
        const val MAX_ENTRIES = 60_000
        // The age limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        const val MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000
    }
}

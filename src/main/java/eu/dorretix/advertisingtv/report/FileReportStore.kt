/*
 * Persists report entries as one JSON line each in report.jsonl: add appends, peek reads from the
 * top, and removeFirst and prune cut lines through rewrite. rewrite streams the file through a
 * transform into a .tmp file and renames it over the original. cachedCount spares rescans: count
 * fills it lazily, and add, rewrite and clear keep it current. The number of dropped entries is
 * kept as plain text in a second file, raised by prune. Every override is @Synchronized on the
 * instance, so appends and rewrites never interleave.
 */
package eu.dorretix.advertisingtv.report

import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.data.api.ReportEntry
import eu.dorretix.advertisingtv.data.api.apiJson
import java.io.File

/**
 * Speichert das Abspielprotokoll als JSON-Lines-Datei (ein Eintrag pro Zeile) im
 * angegebenen Verzeichnis. Die Zahl verworfener Einträge steht in einer eigenen Datei.
 */
class FileReportStore(dir: File) : ReportStore {

    private val file = File(dir, "report.jsonl")
    private val droppedFile = File(dir, "report_dropped.txt")
    /**
     * Null means unknown, and the next count rescans the file.
     */
    private var cachedCount: Int? = null

    /**
     * Creates the directory so that appendText and the .tmp file have a place; the result is not
     * checked.
     */
    init { dir.mkdirs() }

    @Synchronized
    override fun add(startedAtWallMs: Long, entry: ReportEntry) {
        try {
            // Counting before the append fills the cache without including the new line, so lines
            // + 1 is exact.
            val lines = count()
            // If encoding or writing throws, cachedCount keeps its old value.
            file.appendText(apiJson.encodeToString(Stored.serializer(), Stored(startedAtWallMs, entry)) + "\n")
            cachedCount = lines + 1
        } catch (e: Exception) {
            // Fehler beim Speichern werden nur protokolliert.
            AppLog.e("Protokoll-Eintrag nicht speicherbar", e)
        }
    }

    @Synchronized
    override fun count(): Int {
        cachedCount?.let { return it }
        var n = 0
        // Blank lines are skipped, matching the filter in peek, removeFirst and prune.
        if (file.exists()) file.bufferedReader(Charsets.UTF_8).use { r ->
            for (line in r.lineSequence()) if (line.isNotBlank()) n++
        }
        cachedCount = n
        return n
    }

    @Synchronized
    override fun peek(max: Int): List<ReportEntry> {
        if (!file.exists()) return emptyList()
        // take runs before parsing, so unreadable lines use up slots: with max 3 and an unreadable
        // second line, 2 entries come back.
        file.bufferedReader(Charsets.UTF_8).use { r ->
            return r.lineSequence()
                .filter { it.isNotBlank() }
                .take(max)
                .mapNotNull(::parse)
                .map { it.e }
                .toList()
        }
    }

    @Synchronized
    override fun removeFirst(n: Int) {
        if (n <= 0 || !file.exists()) return
        // An n larger than the line count leaves an empty file, and cachedCount becomes 0.
        rewrite { lines -> lines.filter { it.isNotBlank() }.drop(n) }
    }

    @Synchronized
    override fun prune(nowWallMs: Long) {
        if (!file.exists()) return
        val total = count()
        var dropped = 0
        rewrite { lines ->
            val nonBlank = lines.filter { it.isNotBlank() }
            // Deckel von 60000 Einträgen: die ältesten fallen als Erstes weg.
            val overflow = (total - ReportStore.MAX_ENTRIES).coerceAtLeast(0)
            // With total 5 above MAX_ENTRIES, the first 5 lines are dropped, and only the rest are
            // age-checked.
            dropped += overflow
            nonBlank.drop(overflow).filter { line ->
                // Einträge älter als 7 Tage oder nicht lesbare Zeilen werden verworfen.
                val keep = parse(line)?.let { nowWallMs - it.t <= ReportStore.MAX_AGE_MS } ?: false
                if (!keep) dropped++
                keep
            }
        }
        if (dropped > 0) {
            AppLog.w("Abspielprotokoll: $dropped alte Einträge verworfen")
            // Adds to the stored total; for example, a stored 3 plus 2 dropped now writes 5.
            droppedFile.writeText((this.dropped() + dropped).toString())
        }
    }

    /**
     * A missing file or text that is not a number yields 0.
     */
    @Synchronized override fun dropped(): Int =
        if (droppedFile.exists()) droppedFile.readText().trim().toIntOrNull() ?: 0 else 0

    @Synchronized override fun resetDropped() { droppedFile.delete() }

    /**
     * cachedCount is set to 0 because the file is gone.
     */
    @Synchronized
    override fun clear() { file.delete(); droppedFile.delete(); cachedCount = 0 }

    /**
     * Any decode exception yields null.
     */
    private fun parse(line: String): Stored? =
        runCatching { apiJson.decodeFromString(Stored.serializer(), line) }.getOrNull()

    private fun rewrite(transform: (Sequence<String>) -> Sequence<String>) {
        val tmp = File(file.path + ".tmp")
        var kept = 0
        file.bufferedReader(Charsets.UTF_8).use { r ->
            tmp.bufferedWriter(Charsets.UTF_8).use { w ->
                for (line in transform(r.lineSequence())) { w.write(line); w.write("\n"); kept++ }
            }
        }
        // If the rename fails, the original is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        // kept counts the lines written, so the cache matches the new file.
        cachedCount = kept
    }
}

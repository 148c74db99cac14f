/*
 * Exercises the play-report pipeline: PlayReporter turns player step events into ReportEntry
 * records in a FileReportStore, ReportSender drains that store to the backend's report endpoint,
 * and the store keeps its queue in a file. Time comes from the mutable now field, so each test
 * moves the clock by hand. The backend's answer for report can be swapped mid-test through answer.
 */
package eu.dorretix.advertisingtv

import eu.dorretix.advertisingtv.content.MediaItem
import eu.dorretix.advertisingtv.data.api.ReportEntry
import eu.dorretix.advertisingtv.player.PlayStep
import eu.dorretix.advertisingtv.report.FileReportStore
import eu.dorretix.advertisingtv.report.PlayReporter
import eu.dorretix.advertisingtv.report.ReportSender
import eu.dorretix.advertisingtv.report.ReportStore
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ReportTest {
    /**
     * Volatile because the mock server calls this lambda from its own thread while the test body
     * reassigns it.
     */
    @Volatile private var answer: () -> okhttp3.mockwebserver.MockResponse = { Backend.ok() }
    @get:Rule val backend = Backend { on("report") { answer() } }

    private var now = 1_000_000L
    /**
     * JUnit builds a new instance for each test, so each test starts with its own empty temporary
     * folder.
     */
    private val store = FileReportStore(Files.createTempDirectory("report").toFile())
    private val image = MediaItem(1, "image", "https://s/1.jpg")

    private fun entry(n: Int) = ReportEntry("id$n", 1, "own", startedAt = "t", duration = 5, completed = true)

    @Test
    fun aPlayIsRecordedOnlyOnceShownWithItsDurationAndSource() {
        val ids = AtomicInteger()
        // Clock, timestamp formatter, version and id supplier are all fakes. The expected ids e1
        // and e2 show that an id is drawn only when an entry is written.
        val reporter = PlayReporter(store, { now }, { "at$it" }, { "v1" }, { "e${ids.incrementAndGet()}" })
        reporter.onStep(PlayStep(1, image, null, 10_000))
        now += 4_000
        reporter.onStep(PlayStep(2, image, null, 10_000, campaign = 7))   // never shown: no entry
        reporter.onShown(PlayStep(2, image, null, 10_000, campaign = 7))
        now += 9_600
        reporter.onCompleted(PlayStep(2, image, null, 10_000, campaign = 7))
        reporter.onStep(PlayStep(3, image, null, 10_000, scheduleId = 4))
        reporter.onShown(PlayStep(3, image, null, 10_000, scheduleId = 4))
        now += 3_000
        reporter.close()
        // Traced: step 2 is shown at 1 004 000 and completed 9 600 ms later, giving duration 10
        // and completed true, and campaign 7 makes it foreign. Step 3 is shown at 1 013 600 and
        // cut off by close 3 000 ms later, giving 3 and false. Step 1 was never shown, so it has
        // no entry.
        assertEquals(
            listOf(
                ReportEntry("e1", 1, "foreign", null, 7, "at1004000", 10, true, "v1", "at1013600"),
                ReportEntry("e2", 1, "own", 4, null, "at1013600", 3, false, "v1", "at1016600"),
            ),
            store.peek(10),
        )
    }

    @Test
    fun senderSendsInBatchesAndHandlesPausesRejectionsAndUnpairing() = runTest {
        val sender = ReportSender(backend.api(), store, { "tok" }, { "AB12CD" }, "1.0.0", { now })
        // 501 entries force one full batch of 500 and a remainder of one.
        repeat(501) { store.add(now, entry(it)) }
        assertEquals(0L, sender.sendAll())
        assertEquals(listOf(500, 1), backend.calls("report").map { it["entries"]!!.jsonArray.size })
        assertEquals(0, store.count())

        store.add(now, entry(900))
        answer = { Backend.error("too_many_requests", 429).setHeader("Retry-After", "30") }
        // A 429 keeps the entry and returns the Retry-After of 30 s as a delay in milliseconds.
        assertEquals(30_000L, sender.sendAll())
        answer = { Backend.error("invalid_request", 400) }
        repeat(2) { assertEquals(0L, sender.sendAll()); assertEquals(1, store.count()) }
        sender.sendAll()   // third rejection in a row: the batch is dropped
        assertEquals(0, store.count())

        store.add(now, entry(901))
        // An unpaired answer empties the whole queue.
        answer = { Backend.error("unpaired", 401) }
        sender.sendAll()
        assertEquals(0, store.count())
    }

    @Test
    fun fileStoreKeepsOrderPrunesOldAndUnreadableEntriesAndCountsDropped() {
        // One millisecond past MAX_AGE_MS, so prune removes it and counts it in dropped.
        store.add(now - ReportStore.MAX_AGE_MS - 1, entry(1))
        store.add(now, entry(2))
        store.add(now, entry(3))
        store.prune(now)
        assertEquals(listOf("id2", "id3"), store.peek(10).map { it.id })
        assertEquals(1, store.dropped())
        store.removeFirst(1)
        assertEquals(listOf("id3"), store.peek(10).map { it.id })
        // A store opened again on the same folder reads the same queue.
        val dir = Files.createTempDirectory("report2").toFile()
        FileReportStore(dir).add(now, entry(4))
        java.io.File(dir, "report.jsonl").appendText("kaputt\n")
        val reopened = FileReportStore(dir)
        // The unreadable line still counts until prune removes it.
        assertEquals(2, reopened.count())
        reopened.prune(now)
        assertEquals(listOf("id4"), reopened.peek(10).map { it.id })
        assertEquals(1, reopened.dropped())
    }
}

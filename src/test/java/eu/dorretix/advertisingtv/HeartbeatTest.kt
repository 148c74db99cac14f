/*
 * Tests the heartbeat against a Backend rule that answers each request according to its action
 * name with scripted MockResponses. HeartbeatTest starts the whole app through backend.app and
 * checks what one heartbeat answer leaves in the clock, live TV, orientation and stored runtime.
 * It also checks the unpaired and disabled error paths. HeartbeatLoopTest builds a HeartbeatLoop
 * by hand in runTest virtual time and records every callback into one list, so order and repeats
 * can be asserted. Counters are atomics, and the swappable heartbeat answer is volatile, because
 * the backend's handlers read them while the test thread writes them.
 */
package eu.dorretix.advertisingtv

import eu.dorretix.advertisingtv.core.Orientation
import eu.dorretix.advertisingtv.core.ServerClock
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.data.store.FileDeviceStorage
import eu.dorretix.advertisingtv.data.store.ServicePinHash
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.sync.ConnectionStatus
import eu.dorretix.advertisingtv.sync.ContentSync
import eu.dorretix.advertisingtv.sync.DeviceStatusProvider
import eu.dorretix.advertisingtv.sync.HeartbeatLoop
import eu.dorretix.advertisingtv.sync.SessionListener
import java.nio.file.Files
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The heartbeat as the app joins it: App builds controller, loop, clock, live and orientation. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HeartbeatTest {
    /**
     * Each test assigns this before reading backend.app, so the very first heartbeat already
     * carries that test's answer.
     */
    @Volatile private var heartbeat: () -> MockResponse = { Backend.ok() }
    /**
     * Only the first pair_status call reports linked with token t1, so the app pairs at once;
     * later polls report not linked.
     */
    private val pairs = AtomicInteger(0)

    @get:Rule val backend = Backend {
        // The Backend block maps action names to answer builders, and Backend.ok wraps the given
        // JSON fields into a response.
        on("register") { Backend.ok(""""device_id":"AB12CD","device_key":"k"""") }
        on("pair_status") {
            if (pairs.incrementAndGet() == 1) Backend.ok(""""linked":true,"token":"t1"""") else Backend.ok(""""linked":false""")
        }
        // Read lazily on every request, so changing the heartbeat field changes the next answer
        // without rebuilding the rule.
        on("heartbeat") { heartbeat() }
        // Playlist and update checks get minimal valid answers, so the sync that follows pairing
        // does not fail.
        on("get_playlist") { Backend.ok(""""playlist_version":"v0"""") }
        on("check_update") { Backend.ok(""""update":false""") }
    }

    @Test
    fun heartbeatAppliesClockZonePinOrientationCommandsLiveAndUpdateHint() {
        // The server sends this hash upper-cased, and the assertion below expects the stored value
        // to equal the form that of() returns.
        val pin = ServicePinHash.of("AB12CD", "1234")
        heartbeat = {
            Backend.ok(
                """"server_time":"2030-01-01T00:00:00Z","timezone":"America/New_York","orientation":"portrait",""" +
                    """"service_pin_sha256":"${pin.uppercase()}","commands":[{"id":"c1","command":"reload"}],""" +
                    """"live":{"channel_id":"7","name":"News","stream_url":"https://tv.example/a.m3u8"},""" +
                    """"latest_version_code":5,"poll_seconds":600""",
            )
        }
        // Reading backend.app starts the app, which registers, pairs on the first pair_status
        // answer and then sends heartbeats.
        val app = backend.app
        // The live channel is the signal that the heartbeat answer was applied; the checks below
        // then expect the other fields of the same answer.
        Backend.eventually { assertEquals("7", app.live.value?.channelId) }
        assertEquals(Orientation.PORTRAIT, app.orientation.value)
        assertEquals(ZoneId.of("America/New_York"), app.clock.zone)
        // The server time lies in 2030, so the offset to the local clock must be larger than one
        // day (86,400,000 ms).
        assertTrue(app.clock.offsetMs > 86_400_000L)
        val runtime = app.storage.loadRuntime()
        assertEquals(pin, runtime.servicePinSha256)
        // c1 was run but is only listed as pending; it stays there until a later heartbeat has
        // sent it.
        assertEquals(listOf("c1"), runtime.pendingAcks)
        assertEquals("America/New_York", runtime.timezone)
        // The clock offset and timezone are also persisted, so the runtime file holds the same
        // values the live clock uses.
        assertEquals(app.clock.offsetMs, runtime.clockOffsetMs)
        assertEquals("portrait", runtime.orientation)
        // The newer version code is a hint to check for an update at once.
        Backend.eventually { assertEquals(1, backend.calls("check_update").size) }
    }

    @Test
    fun unpairedGoesBackToPairing() {
        // HTTP 401 with error code unpaired.
        heartbeat = { Backend.error("unpaired", 401) }
        val app = backend.app
        // The controller returns to pairing with the same device id, so the identity is kept while
        // the pairing is dropped.
        Backend.eventually { assertEquals(AppState.Pairing("AB12CD"), app.controller.state.value) }
        // Both the token and the stored pairing info must be removed.
        assertNull(app.storage.loadToken())
        assertNull(app.storage.loadPairingInfo())
    }

    @Test
    fun deviceDisabledShowsDisabled() {
        heartbeat = { Backend.error("device_disabled", 403) }
        val app = backend.app
        // A 403 device_disabled answer leads to the Disabled state, which keeps the device id for
        // display.
        Backend.eventually { assertEquals(AppState.Disabled("AB12CD"), app.controller.state.value) }
    }
}

/** HeartbeatLoop's rules: each command once, acks until confirmed, restart last, Retry-After. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HeartbeatLoopTest {
    /**
     * Counts heartbeat requests; the count picks the scripted answer below.
     */
    private val beats = AtomicInteger(0)

    @get:Rule val backend = Backend {
        on("heartbeat") {
            // Answer 1 holds commands c1 to c7, an unknown command (dance) and a bare string
            // without an id. Answer 2 repeats c2. Answer 3 is rate limited. All later answers ask
            // for a long poll.
            when (beats.incrementAndGet()) {
                1 -> Backend.ok(
                    """"poll_seconds":15,"commands":[{"id":"c1","command":"restart_app"},{"id":"c2","command":"reload"},""" +
                        """{"id":"c3","command":"play_channel","channel":{"channel_id":"9","stream_url":"https://tv.example/9"}},""" +
                        """{"id":"c4","command":"clear_cache"},{"id":"c5","command":"check_update"},""" +
                        """{"id":"c6","command":"resume_playlist"},{"id":"c7","command":"dance"},"reload"]""",
                )
                // c2 comes again, to check that a command already run is acknowledged but not run
                // a second time.
                2 -> Backend.ok(""""poll_seconds":15,"commands":[{"id":"c2","command":"reload"}]""")
                // Retry-After is given in seconds, so the loop must wait 120 s before the fourth
                // heartbeat.
                3 -> Backend.error("too_many_requests", 429).setHeader("Retry-After", "120")
                else -> Backend.ok(""""poll_seconds":600""")
            }
        }
    }

    @Test
    fun commandsRunOnceInOrderWithRestartLastAndAcksStayUntilSent() = runTest {
        // The storage lives in a fresh temp directory and uses PlainCipher, so pending acks
        // survive in real files between heartbeats.
        val storage = FileDeviceStorage(Files.createTempDirectory("hb").toFile(), PlainCipher)
        val done = CopyOnWriteArrayList<String>()
        // Only reload and clearCache are recorded; every other content call falls through to
        // QuietContent.
        val content = object : QuietContent() {
            override fun reload() { done += "reload" }
            override fun clearCache() { done += "clear_cache" }
        }
        // The sixth argument is the restart callback; together with onLive and onUpdateHint, every
        // effect goes into the shared done list in call order.
        val loop = HeartbeatLoop(
            backend.api(), storage, ServerClock(), NoStatus, content, { done += "restart" }, 0L, "1.0.0", 1,
            onLive = { done += "live:${it?.channelId}" }, onUpdateHint = { done += "update:$it" },
        )
        val listener = object : SessionListener {
            override fun onUnpaired() {}
            override fun onConnectionStatus(status: ConnectionStatus) {}
        }
        // Launched in backgroundScope, so the endless loop is cancelled when runTest ends.
        backgroundScope.launch { loop.run(DeviceIdentity("AB12CD", "k"), "t", listener) }
        awaitUntil { "restart" in done }
        // Commands without an id run too; the heartbeat's own (absent) live field ends live TV last.
        assertEquals(
            listOf("reload", "live:9", "clear_cache", "update:null", "live:null", "reload", "live:null", "restart"),
            done,
        )
        awaitUntil { beats.get() == 3 }
        // Each recorded heartbeat body is reduced to its acked_commands strings, or null when the
        // field is absent.
        val sent = backend.calls("heartbeat").map { it["acked_commands"]?.jsonArray?.map { a -> a.jsonPrimitive.content } }
        // Beat 1 sends no acks. Beat 2 acks c1 to c7, including the unknown c7 but not the id-less
        // reload. Beat 3 acks only the repeated c2 from beat 2.
        assertEquals(listOf(null, (1..7).map { "c$it" }, listOf("c2")), sent)
        assertEquals(2, done.count { it == "reload" })   // c2 came again: acknowledged, not run
        // too_many_requests: the next heartbeat waits for Retry-After (120 s), not the 10 s backoff.
        advanceTimeBy(60_000); runCurrent(); Thread.sleep(200)
        assertEquals(3, beats.get())
        // The fourth heartbeat goes out only once the rest of the Retry-After wait has passed.
        awaitUntil { beats.get() == 4 }
    }
}

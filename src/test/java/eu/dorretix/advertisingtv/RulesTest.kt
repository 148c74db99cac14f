/*
 * Checks rules kept at the edges of the app: how HttpSignageApi.parse turns a status and body into
 * an ApiResult, how PlaylistParser drops or normalises playlist data, how ServicePin limits PIN
 * entry, and that the fake API lets DeviceController pair while HeartbeatLoop reports live
 * channels. Each test builds its subjects directly with fakes and hand-driven clocks, and backend
 * serves the HTTP calls.
 */
package eu.dorretix.advertisingtv

import eu.dorretix.advertisingtv.content.PlaylistParser
import eu.dorretix.advertisingtv.core.ServerClock
import eu.dorretix.advertisingtv.data.api.ApiResult
import eu.dorretix.advertisingtv.data.api.DeviceInfo
import eu.dorretix.advertisingtv.data.api.FakeSignageApi
import eu.dorretix.advertisingtv.data.api.HttpSignageApi
import eu.dorretix.advertisingtv.data.api.PlaylistResponse
import eu.dorretix.advertisingtv.data.api.RegisterRequest
import eu.dorretix.advertisingtv.data.api.RegisterResponse
import eu.dorretix.advertisingtv.data.api.apiJson
import eu.dorretix.advertisingtv.data.store.FileDeviceStorage
import eu.dorretix.advertisingtv.data.store.ServicePinHash
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.domain.DeviceController
import eu.dorretix.advertisingtv.kiosk.ServicePin
import eu.dorretix.advertisingtv.sync.ContentSync
import eu.dorretix.advertisingtv.sync.DeviceStatusProvider
import eu.dorretix.advertisingtv.sync.HeartbeatLoop
import eu.dorretix.advertisingtv.sync.LiveChannel
import eu.dorretix.advertisingtv.sync.SessionListener
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import java.nio.file.Files
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RulesTest {
    @get:Rule val backend = Backend()

    @Test
    fun envelopeDecidesOnOkAndFallsBackToTheHttpStatus() = runTest {
        val s = RegisterResponse.serializer()
        // A body that is not the JSON envelope falls back to a code derived from the status, with
        // no message.
        assertEquals(ApiResult.Error("server_error", null, 503), HttpSignageApi.parse(503, "<html>", s))
        assertEquals(ApiResult.Error("too_many_requests", null, 429), HttpSignageApi.parse(429, "", s))
        // Without ok the envelope is rejected even on a 200.
        assertEquals("bad_response", (HttpSignageApi.parse(200, """{"device_id":"A"}""", s) as ApiResult.Error).code)
        // When ok is false, the body's error and message are used instead of the status, and the
        // status is still carried along.
        assertEquals(ApiResult.Error("unpaired", "weg", 500), HttpSignageApi.parse(500, """{"ok":false,"error":"unpaired","message":"weg"}""", s))
        // With ok true but device_key missing, the body is also rejected, while unknown fields
        // such as extra are ignored below.
        assertEquals("bad_response", (HttpSignageApi.parse(200, """{"ok":true,"device_id":"A"}""", s) as ApiResult.Error).code)
        assertEquals(
            ApiResult.Ok(RegisterResponse("A", "k")),
            HttpSignageApi.parse(200, """{"ok":true,"device_id":"A","device_key":"k","extra":1}""", s),
        )
        // Retry-After is attached to the error, clamped to 1..3600 s; requests carry their action, no nulls.
        backend.on("register") { Backend.error("too_many_requests", 429).setHeader("Retry-After", "0") }
        val r = backend.api().register(RegisterRequest("1.0.0", 1, DeviceInfo("m", "x", "15", 1, 1)))
        // A Retry-After of 0 is raised to 1 s.
        assertEquals(1, (r as ApiResult.Error).retryAfterSeconds)
        val sent = backend.calls("register").single()
        // Only the request's fields that are not null, plus the added action, are sent.
        assertEquals(setOf("app_version", "version_code", "device", "action"), sent.keys)
        backend.on("register") { MockResponse().setResponseCode(500).setBody("""{"ok":false}""").setHeader("Retry-After", "99999") }
        // If ok is false and no error code is given, a 500 falls back to server_error, and 99999 s
        // is capped at 3600.
        assertEquals(ApiResult.Error("server_error", null, 500, 3600), backend.api().register(RegisterRequest("1.0.0", 1, DeviceInfo("m", "x", "15", 1, 1))))
    }

    @Test
    fun parserDropsBrokenEntriesAndNormalisesTheRest() {
        // Items: the second id 1 is a duplicate, id 2's web_url is plain http, id 3's YouTube id
        // holds a space and id 4 has size 0, so only 1, 5 and 6 remain. Id 6 keeps its item but
        // loses its short hash. Schedules 2, 3 and 4 are all dropped: a loop with no timeline, a
        // start time without a leading zero and an impossible date.
        val p = PlaylistParser.parse(apiJson.decodeFromString(PlaylistResponse.serializer(), """{"playlist_version":"7","slot_seconds":1,
            "items":[{"id":1,"type":"image","url":"https://s/1.jpg","sha256":" ${"AB".repeat(32)} ","size":5},{"id":1,"type":"video","url":"https://s/x"},
              {"id":2,"type":"web","web_url":"http://plain"},{"id":3,"type":"youtube","youtube_id":"bad id"},{"id":4,"type":"image","url":"https://s/4","size":0},
              {"id":5,"type":"video","url":"https://s/5.m3u8"},{"id":6,"type":"image","url":"https://s/6.png","sha256":"short"}],
            "schedules":[{"id":1,"days":[1],"start":"08:00","end":"09:00","mode":"slots","timeline":[{"item":1,"start":0,"duration":50},
              {"item":5,"start":40,"duration":30},{"item":6,"start":120,"duration":70},{"item":6,"start":130,"duration":10}]},
              {"id":2,"days":[1],"start":"08:00","end":"09:00","mode":"loop"},{"id":3,"days":[1],"start":"8:00","end":"09:00"},
              {"id":4,"days":[1],"start":"08:00","end":"09:00","valid_from":"2030-02-30","timeline":[{"item":1,"start":0,"duration":5}]}],
            "idle":{"mode":"logo","image_url":"https://s/logo.png","size":"12","brand":{"slide_seconds":1,"slides":[{"text":"  Hallo  "},{"text":" "}]}},
            "foreign":{"enabled":true,"slots":[{"campaign":3,"entries":[{"item":9,"start":0,"duration":5}]}]}}"""))
        // Duplicate ids keep the first; bad urls, ids and sizes drop the item; malformed hashes are dropped only.
        assertEquals(listOf(1, 5, 6), p.items.map { it.id })
        // The hash is trimmed and lowercased.
        assertEquals("ab".repeat(32), p.items[0].sha256)
        assertNull(p.items[2].sha256)
        // An m3u8 url marks a stream, which is played without a download.
        assertTrue(p.items[1].isStream && !p.items[1].needsDownload)
        // A missing or invalid slot length becomes 60 s; slot entries must fit into their own slot.
        assertEquals(60, p.slotSeconds)
        assertEquals(listOf(1), p.schedules.map { it.id })
        // Item 5's entry, from 40 s to 70 s, runs past the first 60 s slot and is gone.
        assertEquals(listOf(1, 6), p.schedules[0].timeline.map { it.item })
        assertEquals(240, p.schedules[0].length)
        assertEquals("https://s/logo.png", p.idle.imageUrl)
        // The size arrives as the string "12" and is read as a number.
        assertEquals(12L, p.idle.imageSize)
        assertEquals(listOf("Hallo"), p.idle.brand!!.slides.map { it.text })
        // The blank slide is dropped and the other is trimmed. A slide_seconds of 1 comes back as
        // 3.
        assertEquals(3, p.idle.brand!!.slideSeconds)
        // A foreign slot whose entries all point at unknown items is dropped.
        assertTrue(p.foreign.enabled && p.foreign.slots.isEmpty())
    }

    @Test
    fun servicePinLocksAfterFiveWrongTriesAndPrefersTheServerHash() {
        var now = 0L
        var hash: String? = null
        // The arguments are the device id, the server hash supplier, the fallback PIN and a clock.
        // The hash starts as null, so the fallback 2580 applies.
        val pin = ServicePin({ "AB12CD" }, { hash }, "2580", nowMs = { now })
        // A non-digit entry counts as a wrong try: five tries are allowed, so four are left.
        assertEquals(ServicePin.Result.Wrong(4), pin.check("12a4"))
        repeat(3) { pin.check("0000") }
        // The fifth wrong try locks entry for 300 s.
        assertEquals(ServicePin.Result.Locked(300), pin.check("0000"))
        now += 299_001
        // 999 ms remain and are reported as 1 s. Even the right PIN is refused while the lock
        // holds.
        assertEquals(ServicePin.Result.Locked(1), pin.check("2580"))
        now += 1_000
        assertEquals(ServicePin.Result.Ok, pin.check("2580"))
        // With a hash from the server, only its PIN opens; the fallback no longer does.
        hash = ServicePinHash.of("AB12CD", "4711").uppercase()
        // Four tries are left again, so the count has been reset by this point.
        assertEquals(ServicePin.Result.Wrong(4), pin.check("2580"))
        assertEquals(ServicePin.Result.Ok, pin.check("4711"))
    }

    @Test
    fun fakeApiModePairsAfterThreePollsAndSendsALiveChannelEveryOtherThirdBeat() = runTest {
        val api = FakeSignageApi()
        val lives = mutableListOf<LiveChannel?>()
        val storage = FileDeviceStorage(Files.createTempDirectory("fake").toFile(), PlainCipher)
        val content = QuietContent()
        // lives records what onLive receives on each beat, including null when no live channel
        // came.
        val heartbeat = HeartbeatLoop(api, storage, ServerClock(), NoStatus, content, {}, 0L, "1.0.0", 1, onLive = { lives += it })
        // backgroundScope lets the controller's loops run during the test and cancels them when
        // the test ends.
        val controller = DeviceController(api, storage, { DeviceInfo("m", "x", "15", 1, 1) }, heartbeat, content, backgroundScope)
        controller.start()
        awaitUntil { lives.size >= 4 }
        val paired = controller.state.value as AppState.Paired
        assertEquals("Musterladen GmbH", paired.customer)
        assertFalse(storage.loadToken().isNullOrEmpty())
        // Only the fourth beat brings channel 9001, and the first three bring none.
        assertEquals(listOf(null, null, null, "9001"), lives.take(4).map { it?.channelId })
        // Its playlist passes the parser without the unknown item type.
        val playlist = PlaylistParser.parse((api.getPlaylist("t", paired.deviceId) as ApiResult.Ok).value)
        // The parser does not sort by id: 19 and 20 come after 22.
        assertEquals(listOf(17, 18, 21, 22, 19, 20, 31), playlist.items.map { it.id })
    }
}

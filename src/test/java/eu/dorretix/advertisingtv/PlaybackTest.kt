/*
 * Tests content planning and the player UI. content() turns server JSON into ActiveContent the way
 * the app does, with made-up files for downloadable items. PlaybackTest drives TimelinePlanner,
 * ScheduleEvaluator and PlaybackController with a settable clock fixed to UTC, so every returned
 * step can be traced by hand. ScreensTest replaces MainActivity's content with one composable at a
 * time: the player host, live TV, a web page, the rotated layout with the no-network banner, and
 * the update and service screens. serviceInfo is a shared fixture for the service menu.
 */
package eu.dorretix.advertisingtv

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import eu.dorretix.advertisingtv.content.ActiveContent
import eu.dorretix.advertisingtv.content.BrandSlide
import eu.dorretix.advertisingtv.content.IdleBrand
import eu.dorretix.advertisingtv.content.PlaylistParser
import eu.dorretix.advertisingtv.data.api.PlaylistResponse
import eu.dorretix.advertisingtv.data.api.apiJson
import eu.dorretix.advertisingtv.player.Candidate
import eu.dorretix.advertisingtv.player.MemoryForeignCounter
import eu.dorretix.advertisingtv.player.PlayStep
import eu.dorretix.advertisingtv.player.PlaybackController
import eu.dorretix.advertisingtv.player.PlaybackEvents
import eu.dorretix.advertisingtv.player.PlaybackPlanner
import eu.dorretix.advertisingtv.player.PlayerHost
import eu.dorretix.advertisingtv.player.ScheduleEvaluator
import eu.dorretix.advertisingtv.player.TimelinePlanner
import eu.dorretix.advertisingtv.player.WebPageView
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.robolectric.Shadows.shadowOf
import eu.dorretix.advertisingtv.player.LivePlayer
import eu.dorretix.advertisingtv.sync.LiveChannel
import eu.dorretix.advertisingtv.sync.LiveTv
import eu.dorretix.advertisingtv.kiosk.ServicePin
import eu.dorretix.advertisingtv.ui.ServiceConnection
import eu.dorretix.advertisingtv.ui.ServiceInfo
import eu.dorretix.advertisingtv.ui.ServiceMenu
import eu.dorretix.advertisingtv.ui.UpdateScreen
import eu.dorretix.advertisingtv.update.UpdateState
import androidx.compose.ui.test.performClick
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import eu.dorretix.advertisingtv.core.Orientation
import eu.dorretix.advertisingtv.ui.LocalOrientation
import eu.dorretix.advertisingtv.ui.NoNetworkBanner
import eu.dorretix.advertisingtv.ui.Rotated
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Builds the active content the way the app does: server JSON through PlaylistParser. */
fun content(json: String, withFiles: Boolean = true): ActiveContent {
    // The JSON is decoded with the app's apiJson settings, then turned into a playlist by
    // PlaylistParser.
    val playlist = PlaylistParser.parse(apiJson.decodeFromString(PlaylistResponse.serializer(), json))
    // Each item that needs a download gets a fake file named m plus its id. With withFiles false
    // no item has a file.
    val files = if (withFiles) playlist.items.filter { it.needsDownload }.associate { it.id to File("m${it.id}") } else emptyMap()
    return ActiveContent(playlist, files, null)
}

/**
 * Five items: images 1, 3 and 9, videos 2 and 10, all reused by the schedule tests.
 */
private const val ITEMS = """"items":[{"id":1,"type":"image","url":"https://s/1.jpg"},{"id":2,"type":"video","url":"https://s/2.mp4"},
    {"id":3,"type":"image","url":"https://s/3.jpg"},{"id":9,"type":"image","url":"https://s/9.jpg"},{"id":10,"type":"video","url":"https://s/10.mp4"}]"""

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlaybackTest {
    // Monday 2030-01-07, 00:00 UTC.
    private val monday = ZonedDateTime.of(2030, 1, 7, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()
    /**
     * The clock the planners read; tests move it forward by hand.
     */
    private var now = monday

    /**
     * Time comes from now and the zone is always UTC; the foreign counter can be passed in for
     * inspection.
     */
    private fun planner(counter: MemoryForeignCounter = MemoryForeignCounter()) =
        TimelinePlanner({ now }, { ZoneOffset.UTC }, counter)

    @Test
    fun freeScheduleLoopsItsTimelineOncePerCycleWithIdleInTheGaps() {
        // Schedule 4 runs on Mondays (day 1) from 00:00 to 00:00 in free mode with a 30 s cycle.
        // Item 1 plays from 0 to 10 s and item 2 from 15 to 25 s.
        val c = content("""{"playlist_version":"1","timezone":"UTC",$ITEMS,"schedules":[{"id":4,"days":[1],"start":"00:00",
            "end":"00:00","mode":"free","length":30,"timeline":[{"item":1,"start":0,"duration":10},{"item":2,"start":15,"duration":10}]}]}""")
        val p = planner()
        now = monday + 2_000
        // At 2 s item 1 has 8,000 ms of its 10 s entry left; offset 0, as the image is not seeked.
        assertEquals(Candidate(c.playlist.item(1), File("m1"), 8_000, 0, 4), p.next(c))
        // Played in this cycle: idle until the entry ends (capped at 5 s).
        assertEquals(Candidate(null, null, 5_000, 0, 4), p.next(c))
        now = monday + 12_000
        // At 12 s the cycle is in the gap from 10 to 15 s, so idle lasts 3 s until item 2 starts.
        assertEquals(Candidate(null, null, 3_000, 0, 4), p.next(c))
        // Videos join mid-entry with a seek.
        now = monday + 16_000
        // At 16 s video 2 joins its 15 to 25 s entry with a 1,000 ms seek and 9,000 ms left.
        assertEquals(Candidate(c.playlist.item(2), File("m2"), 9_000, 1_000, 4), p.next(c))
        // Next cycle plays item 1 again.
        now = monday + 31_000
        // 31 s is 1 s into the second 30 s cycle.
        assertEquals(1, p.next(c).item?.id)
    }

    @Test
    fun slotScheduleAlternatesOwnSlotsWithForeignSlotsRoundRobin() {
        // slot_seconds 60 and length 240 make four slots. Own items 1 (0 to 20 s) and 2 (20 to 30
        // s) fall in slot 0 and item 3 (120 to 130 s) in slot 2. Campaign 8 expired on 2029-12-31.
        val c = content("""{"playlist_version":"1","timezone":"UTC","slot_seconds":60,$ITEMS,"schedules":[{"id":5,"days":[1],
            "start":"00:00","end":"00:00","mode":"slots","length":240,"timeline":[{"item":1,"start":0,"duration":20},
            {"item":2,"start":20,"duration":10},{"item":3,"start":120,"duration":10}]}],
            "foreign":{"enabled":true,"slots":[{"campaign":7,"entries":[{"item":9,"start":0,"duration":30}]},
            {"campaign":8,"valid_until":"2029-12-31","entries":[{"item":9,"start":0,"duration":5}]},
            {"campaign":6,"entries":[{"item":10,"start":0,"duration":30}]}]}}""")
        val counter = MemoryForeignCounter()
        val p = planner(counter)
        now = monday + 5_000
        val steps = (1..5).map { p.next(c) }
        // From 5 s: item 1 for its remaining 15 s, item 2 for 10 s, foreign slot 1 with campaign 7
        // (item 9, 30 s), own slot 2 with item 3 (10 s), then foreign slot 3 with campaign 6 (item
        // 10, 30 s).
        assertEquals(listOf(1, 2, 9, 3, 10), steps.map { it.item?.id })
        assertEquals(listOf(15_000L, 10_000, 30_000, 10_000, 30_000), steps.map { it.durationMs })
        // The expired campaign 8 is never picked; foreign slots carry their campaign.
        assertEquals(listOf(null, null, 7, null, 6), steps.map { it.campaign })
        assertEquals(1L, counter.get())
    }

    @Test
    fun scheduleWindowsFollowDaysValidityMidnightAndPriority() {
        // Friday (day 5) night window from 23:00 to 05:00, crossing midnight. 2030-01-11 is its
        // last valid Friday.
        val night = """{"id":1,"priority":1,"days":[5],"start":"23:00","end":"05:00","valid_until":"2030-01-11","timeline":[{"item":1,"start":0,"duration":10}]}"""
        val c = content("""{"playlist_version":"1",$ITEMS,"schedules":[$night,
            {"id":2,"priority":9,"days":[6],"start":"10:00","end":"12:00","timeline":[{"item":1,"start":0,"duration":10}]}]}""")
        // Saturday 02:00 belongs to Friday's night window; it is anchored Friday 23:00.
        val saturday2am = ZonedDateTime.of(2030, 1, 12, 2, 0, 0, 0, ZoneOffset.UTC)
        // active returns the schedule together with the anchor its window started from.
        val active = ScheduleEvaluator.active(c.playlist, saturday2am)!!
        assertEquals(1, active.schedule.id)
        assertEquals(ZonedDateTime.of(2030, 1, 11, 23, 0, 0, 0, ZoneOffset.UTC), active.anchor)
        // A week later Friday is past valid_until: the night window does not start.
        assertNull(ScheduleEvaluator.active(c.playlist, saturday2am.plusWeeks(1)))
        // 06:00 on Saturday is after the night window and before schedule 2 starts.
        assertNull(ScheduleEvaluator.active(c.playlist, saturday2am.withHour(6)))
        // Saturday 11:00 lies inside schedule 2's window from 10:00 to 12:00.
        assertEquals(2, ScheduleEvaluator.active(c.playlist, saturday2am.withHour(11))?.schedule?.id)
    }

    @Test
    fun controllerResumesAPausedStepWithItsRestAndPausesAfterTenFailures() = runTest {
        // Video 2 plays from 0 to 30 s and image 1 from 30 to 60 s of a 60 s cycle.
        val c = content("""{"playlist_version":"1","timezone":"UTC",$ITEMS,"schedules":[{"id":4,"days":[1],"start":"00:00",
            "end":"00:00","mode":"free","length":60,"timeline":[{"item":2,"start":0,"duration":30},{"item":1,"start":30,"duration":30}]}]}""")
        val shown = CopyOnWriteArrayList<PlayStep?>()
        // The controller reads the same fake clock as its planner; onPlaying collects the shown
        // steps.
        val controller = PlaybackController(planner(), backgroundScope, onPlaying = { shown += it }, nowMs = { now })
        // setContent picks the first step at once, as the assertion right after it shows.
        controller.setContent(c)
        assertEquals(2, controller.step.value?.item?.id)
        now += 12_000
        // Pause after 12 s of the 30 s video entry; no step is shown while paused.
        controller.pause()
        assertNull(controller.step.value)
        now += 60_000
        controller.resume()
        val resumed = controller.step.value!!
        assertEquals(2, resumed.item?.id)
        // Resume shows video 2 again with 18,000 ms left from an offset of 12,000 ms (30 s minus
        // 12 s).
        assertEquals(18_000, resumed.durationMs)
        assertEquals(12_000, resumed.startOffsetMs)
        // MAX_FAILURES failed finishes in a row switch the controller to an idle step of 10 s.
        repeat(PlaybackController.MAX_FAILURES) { controller.finished(controller.step.value!!, failed = true) }
        assertTrue(controller.step.value!!.isIdle)
        assertEquals(10_000, controller.step.value!!.durationMs)
    }
}

/** Composables as MainActivity shows them: the activity's content is replaced by the one under test. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ScreensTest {
    @get:Rule(order = 0) val backend = Backend()
    /**
     * The backend rule runs first, so it is set up before the activity starts.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads backend.app before every test, so whatever that first read sets up happens before the
     * activity content is replaced.
     */
    @Before
    fun dropTheCrashHandler() { backend.app }

    @Test
    fun playerHostShowsAnImageStepAndTheIdleBrand() {
        var idle = false
        // A stub planner: item 1 for 60 s, or a 60 s idle step once idle is set.
        val planner = object : PlaybackPlanner {
            override fun next(content: ActiveContent, previousFailed: Boolean) =
                if (idle) Candidate(null, null, 60_000) else Candidate(content.playlist.item(1), File("m1"), 60_000)
        }
        val c = content("""{"playlist_version":"1",$ITEMS}""")
        val shownSteps = CopyOnWriteArrayList<PlayStep>()
        lateinit var controller: PlaybackController
        // The activity's content is replaced, so only the player host under test is shown.
        compose.runOnUiThread { compose.activity.setContent {
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            // remember keeps one controller across recompositions; its coroutines use the
            // composition's scope.
            controller = androidx.compose.runtime.remember {
                PlaybackController(planner, scope).also {
                    it.events = object : PlaybackEvents {
                        override fun onStep(step: PlayStep?) {}
                        override fun onShown(step: PlayStep) { shownSteps += step }
                        override fun onCompleted(step: PlayStep) {}
                    }
                    it.setContent(c)
                }
            }
            // The brand slide text is how the test sees whether the idle brand is on screen.
            PlayerHost(controller, brand = IdleBrand(slides = listOf(BrandSlide(text = "Willkommen im Laden"))))
        } }
        compose.waitUntil(5_000) { shownSteps.isNotEmpty() }
        assertEquals(1, shownSteps.single().item?.id)
        compose.onNodeWithText("Willkommen im Laden").assertDoesNotExist()
        idle = true
        // Finishing the step makes the controller ask the planner again, which now answers idle,
        // so the brand appears.
        compose.runOnIdle { controller.finished(controller.step.value!!) }
        compose.onNodeWithText("Willkommen im Laden").assertExists()
    }

    @Test
    fun liveTvShowsTheChannelCardAndRefusesCleartextToHttpsOnlyDomains() {
        val errors = CopyOnWriteArrayList<String>()
        // A state value, so changing the channel below recomposes LivePlayer.
        val channel = androidx.compose.runtime.mutableStateOf(LiveChannel("5", "Kanal 5", null, "http://live.https-only-vendor.example/x.m3u8"))
        compose.runOnUiThread { compose.activity.setContent { LivePlayer(channel.value, onShowing = {}, onError = { errors += it }) } }
        compose.waitUntil(5_000) { errors.isNotEmpty() }
        // The reported error names the blocked host.
        assertEquals(listOf("cleartext_blocked: live.https-only-vendor.example"), errors)
        compose.onNodeWithText("Kanal 5").assertExists()
        compose.onNodeWithText("Sender derzeit nicht verfügbar").assertExists()
        // While the error stands the channel is tried again every 10 s.
        compose.mainClock.advanceTimeBy(20_500)
        compose.runOnIdle { assertEquals(3, errors.size) }
        // An HLS playlist URL goes to the player as such and the card waits for its first frame.
        compose.runOnIdle { channel.value = LiveChannel("6", "Kanal 6", null, "https://127.0.0.1:9/live.m3u8") }
        compose.onNodeWithText("Kanal 6").assertExists()
        // Other hosts may use http; https passes everywhere; other schemes and host-less URLs do not.
        assertNull(LiveTv.checkUrl("http://tv.example/a.m3u8"))
        assertNull(LiveTv.checkUrl("https://x.https-only-vendor.example/a"))
        assertEquals("live_stream_error: scheme", LiveTv.checkUrl("rtmp://tv.example/a"))
        assertEquals("live_stream_error: url", LiveTv.checkUrl("mailto:x"))
    }

    @Test
    fun aWebPageWhoseMainDocumentFailsIsNotReportedAsLoaded() {
        val events = CopyOnWriteArrayList<String>()
        // A minimal request for the main frame, standing for the page's main document.
        val page = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://shop.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        compose.runOnUiThread {
            val view = WebPageView(compose.activity)
            view.listener = object : WebPageView.Listener {
                override fun onLoaded() { events += "loaded" }
                override fun onFailed(reason: String) { events += reason }
            }
            val client = shadowOf(view).webViewClient
            // The main document answers 404, then the page still reports finished; only the
            // failure may reach the listener.
            client.onReceivedHttpError(view, page, WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
            client.onPageFinished(view, "https://shop.example/")
        }
        assertEquals(listOf("web_error: HTTP 404 (shop.example)"), events)
    }

    @Test
    fun rotatedLayoutSwapsWidthAndHeightAndTheNoNetworkBannerOpensSettings() {
        var size = androidx.compose.ui.unit.IntSize.Zero
        var seen: Orientation? = null
        var clicks = 0
        compose.runOnUiThread {
            compose.activity.setContent {
                // A 300 by 200 dp box: Rotated in portrait must lay out its content 200 wide and
                // 300 high.
                Box(Modifier.size(300.dp, 200.dp)) {
                    Rotated(Orientation.PORTRAIT) {
                        seen = LocalOrientation.current
                        Box(Modifier.fillMaxSize().onGloballyPositioned { size = it.size })
                    }
                    NoNetworkBanner(onClick = { clicks++ })
                }
            }
        }
        compose.waitForIdle()
        val density = compose.activity.resources.displayMetrics.density
        assertEquals(Orientation.PORTRAIT, seen)
        // The measured size is in pixels, so dp values are converted with the display density.
        assertEquals(androidx.compose.ui.unit.IntSize((200 * density).toInt(), (300 * density).toInt()), size)
        compose.onNodeWithText("Kein Netzwerk – OK drücken für die Netzwerkeinstellungen").performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun updateScreenShowsProgressAndTheServiceMenuOffersAPendingInstall() {
        var installs = 0
        // 50 of 100 is shown as 50 %.
        compose.runOnUiThread { compose.activity.setContent { UpdateScreen(UpdateState.Downloading("2.0", 50, 100)) } }
        compose.onNodeWithText("Update 2.0 wird geladen – 50 %").assertExists()
        compose.runOnUiThread {
            compose.activity.setContent {
                // The PIN check always returns Ok, and the other actions do nothing; only the
                // install callback is counted.
                ServiceMenu(serviceInfo, { ServicePin.Result.Ok }, {}, {}, {}, {}, {}, pendingUpdate = "2.0", onInstallUpdate = { installs++ })
            }
        }
        compose.onNodeWithText("Update 2.0 installieren").performScrollTo().performClick()
        assertEquals(1, installs)
    }
}

/**
 * Shared ServiceInfo for menu tests: online, device AB12CD, version 1.0.0, playlist v1, landscape.
 */
val serviceInfo = ServiceInfo(
    "AB12CD", null, ServiceConnection.ONLINE, "http://s", "1.0.0", "v1", null, 512, false, "landscape", "TV", false, null, emptyList(),
)

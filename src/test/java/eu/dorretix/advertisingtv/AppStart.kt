package eu.dorretix.advertisingtv

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.bitmapConfig
import eu.dorretix.advertisingtv.core.AppLog
import java.time.Duration
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The start of the app on this machine (not a test of the suite: stubs/start-app.sh runs it).
 * Starts App and MainActivity in Robolectric on the screen of the box the app is made for (a
 * 1920×1080 landscape TV: 960×540 dp at xhdpi), reports a connected Wi-Fi network to the app's
 * network callback and 8 GiB of free storage, advances the main looper and the Compose clock in step with real time for
 * `advertisingtv.runSeconds`, prints the texts on screen whenever they change (and the app's own
 * log lines and the activities it starts as they come) and forwards
 * remote-control keys read from standard input: BACK, UP, DOWN, LEFT, RIGHT, OK or CENTER
 * (optionally with the seconds to hold it, e.g. "OK 3"). Two more kinds of lines do what the system
 * does: `NETWORK OFF` / `NETWORK ON` tell the app's network callbacks that the network is lost /
 * connected again, and `BROADCAST <action> [name=value …]` sends a broadcast as a holder of
 * android.permission.DUMP (an adb shell): version_code goes as an int, size as a long, the rest as strings.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val keys = ConcurrentLinkedQueue<String>()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // Robolectric's default (legacy) graphics have no ImageDecoder: images decode with BitmapFactory.
        SingletonImageLoader.setSafe { ImageLoader.Builder(it).bitmapConfig(Bitmap.Config.RGB_565).build() }
        network(app, on = true)
        // View frames wait for the looper clock instead of pushing it on by a frame each.
        ShadowChoreographer.setPaused(true)
        // The disk of the box: 8 GiB free under filesDir.
        ShadowStatFs.registerStats(app.filesDir, 2_097_152, 2_097_152, 2_097_152)
        Thread({ generateSequence(::readlnOrNull).forEach { keys += it.trim() } }, "stdin")
            .apply { isDaemon = true }.start()
        compose.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + System.getProperty("advertisingtv.runSeconds", "300").toLong() * 1000
        var shown = ""
        var lastLogged: String? = null
        var releaseAt = Long.MAX_VALUE to 0
        var last = System.currentTimeMillis()
        var nextOutput = last
        while (System.currentTimeMillis() < end) {
            // Small steps, each exactly up to real time: a step then ends within a few ms of its
            // planned time, well inside the frame that follows it, as on a box.
            Thread.sleep(2)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            compose.mainClock.advanceTimeBy(now - last, ignoreFrameDuration = true)
            last = now
            if (now < nextOutput) continue
            nextOutput = now + 50
            if (now >= releaseAt.first) { key(KeyEvent.ACTION_UP, releaseAt.second); releaseAt = Long.MAX_VALUE to 0 }
            keys.poll()?.split(" ")?.filter { it.isNotEmpty() }?.let { words ->
                val verb = words.firstOrNull()?.uppercase() ?: return@let
                if (verb == "NETWORK") return@let when (words.getOrNull(1)?.uppercase()) {
                    "ON" -> { println("NETWORK ON"); network(app, on = true) }
                    "OFF" -> { println("NETWORK OFF"); network(app, on = false) }
                    else -> println("NETWORK ON or NETWORK OFF")
                }
                if (verb == "BROADCAST") return@let broadcast(app, words.drop(1))
                val code = KEYS[verb] ?: return@let println("Unknown key ${words[0]}: ${KEYS.keys}")
                key(KeyEvent.ACTION_DOWN, code)
                val holdMs = ((words.getOrNull(1)?.toDoubleOrNull() ?: 0.0) * 1000).toLong()
                if (holdMs > 0) releaseAt = now + holdMs to code else key(KeyEvent.ACTION_UP, code)
            }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("ACTIVITY $it") }
            AppLog.recent().let { lines ->
                lines.drop(lines.lastIndexOf(lastLogged) + 1).forEach { println("LOG $it") }
                lastLogged = lines.lastOrNull() ?: lastLogged
            }
            val texts = runCatching { screenTexts() }.getOrDefault(emptyList()).joinToString(" | ")
            if (texts != shown) {
                shown = texts
                println("${LocalTime.now().truncatedTo(ChronoUnit.SECONDS)} SCREEN: $texts")
            }
        }
    }

    private fun key(action: Int, code: Int) {
        val t = SystemClock.uptimeMillis()
        compose.runOnUiThread { compose.activity.dispatchKeyEvent(KeyEvent(t, t, action, code, 0)) }
    }

    private fun screenTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        // Read straight from the Compose roots in the window: the test rule's node lookup waits for
        // idleness, i.e. for a frame that the paused Choreographer brings only when this loop moves the
        // clock. A root with pending measure/layout (which a box does in its draw pass, never run
        // here) asks for a layout pass instead; the next frame brings it.
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        roots(compose.activity.window.decorView).forEach {
            if (it.hasPendingMeasureOrLayout) it.view.requestLayout()
            walk(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    /** What the system does when the Wi-Fi connects ([on]) or is lost: tells every registered network callback. */
    private fun network(app: App, on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).networkCallbacks.forEach {
            if (on) it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) else it.onLost(ShadowNetwork.newInstance(1))
        }
    }

    /** BROADCAST action [name=value …], sent as an adb shell sends it: by a holder of DUMP. */
    private fun broadcast(app: App, words: List<String>) {
        val action = words.firstOrNull() ?: return println("BROADCAST needs an action")
        val intent = Intent(action)
        for ((name, value) in words.drop(1).map { it.substringBefore('=') to it.substringAfter('=', "") }) {
            when (name) {
                "version_code" -> intent.putExtra(name, value.toIntOrNull() ?: return println("$name: no int"))
                "size" -> intent.putExtra(name, value.toLongOrNull() ?: return println("$name: no long"))
                else -> intent.putExtra(name, value)
            }
        }
        println("BROADCAST $action ${words.drop(1)}")
        shadowOf(app).grantPermissions(DUMP)
        app.sendBroadcast(intent)
        shadowOf(app).denyPermissions(DUMP)
    }

    private companion object {
        const val DUMP = "android.permission.DUMP"
        val KEYS = mapOf(
            "BACK" to KeyEvent.KEYCODE_BACK, "OK" to KeyEvent.KEYCODE_DPAD_CENTER,
            "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN, "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        )
    }
}

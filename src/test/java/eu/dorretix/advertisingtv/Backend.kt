package eu.dorretix.advertisingtv

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import eu.dorretix.advertisingtv.data.api.HttpSignageApi
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.sync.ContentSync
import eu.dorretix.advertisingtv.sync.DeviceStatusProvider
import eu.dorretix.advertisingtv.sync.SessionListener
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import okhttp3.OkHttpClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: a MockWebServer on the port the app is configured for (system property
 * `advertisingtv.server`), answering API calls by their `action` and serving files by path.
 * Started, with the handlers [setup] gives, before the app is created (tests use lazy
 * application loading).
 */
class Backend(private val setup: Backend.() -> Unit = {}) : ExternalResource() {
    val server = MockWebServer()
    private val handlers = ConcurrentHashMap<String, (JsonObject) -> MockResponse>()
    private val files = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val calls = CopyOnWriteArrayList<Pair<JsonObject, String?>>()

    fun on(action: String, handler: (JsonObject) -> MockResponse) { handlers[action] = handler }
    fun file(path: String, handler: (RecordedRequest) -> MockResponse) { files[path] = handler }
    fun calls(action: String): List<JsonObject> =
        calls.map { it.first }.filter { it["action"]?.jsonPrimitive?.content == action }

    val url: String get() = System.getProperty("advertisingtv.server")

    /** The app, created on first use; its crash handler would end the test JVM, so it goes. */
    val app: App by lazy {
        ApplicationProvider.getApplicationContext<App>().also { Thread.setDefaultUncaughtExceptionHandler(null) }
    }

    /** The API as the app builds it, against this server. */
    fun api() = HttpSignageApi(OkHttpClient(), "$url/api/signage", "test")

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                files[request.path]?.let { return it(request) }
                if (request.method == "GET") return MockResponse().setResponseCode(404)
                val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
                calls += body to request.getHeader("Authorization")
                val action = body["action"]?.jsonPrimitive?.content
                return handlers[action]?.invoke(body) ?: error("unknown_action", 400)
            }
        }
        org.robolectric.shadows.ShadowLog.stream = System.out
        setup()
        server.start(URI(url).port)
    }

    override fun after() {
        // An app that a test or its activity created keeps its loops running: they end here.
        @Suppress("DEPRECATION")
        (RuntimeEnvironment.application as? App)?.appScope?.cancel()
        server.shutdown()
    }

    companion object {
        fun ok(fields: String = "") = MockResponse().setBody("""{"ok":true${if (fields.isEmpty()) "" else ",$fields"}}""")
        fun error(code: String, status: Int) =
            MockResponse().setResponseCode(status).setBody("""{"ok":false,"error":"$code","message":"$code"}""")

        /** Runs the main looper in small steps until [check] holds (or fails after [timeoutMs]). */
        fun eventually(timeoutMs: Long = 5_000, check: () -> Unit) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                try { check(); return } catch (e: Throwable) {
                    if (System.currentTimeMillis() > end) throw e
                    Thread.sleep(10)
                }
            }
        }
    }
}

/** Advances virtual time in 1 s steps, pausing for real I/O, until [check] holds. */
fun TestScope.awaitUntil(timeoutMs: Long = 5_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
        advanceTimeBy(1_000)
        runCurrent()
        Thread.sleep(5)
    }
}

/** Content sync that has nothing to do, for tests of the loops around it. */
open class QuietContent : ContentSync {
    override fun activePlaylistVersion(): String? = null
    override fun onServerPlaylistVersion(version: String) {}
    override suspend fun runSession(identity: DeviceIdentity, token: String, listener: SessionListener) {}
    override fun reload() {}
    override fun clearCache() {}
    override fun clearAll() {}
}

/** A device that plays nothing. */
object NoStatus : DeviceStatusProvider {
    override fun playingItem(): Int? = null
    override fun freeStorageMb(): Long = 1
}

/*
 * Tests pairing: PairingTest runs the full app through MainActivity and the mock backend, from the
 * pairing screen to the stored token and the first authorised heartbeat. DeviceControllerTest
 * builds a DeviceController with its own HeartbeatLoop in runTest and scripts register and
 * pair_status answers to exercise retry and re-registration. PlainCipher is the TokenCipher the
 * tests pass to FileDeviceStorage.
 */
package eu.dorretix.advertisingtv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.data.store.FileDeviceStorage
import eu.dorretix.advertisingtv.data.store.PairingInfo
import eu.dorretix.advertisingtv.data.store.TokenCipher
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.domain.DeviceController
import eu.dorretix.advertisingtv.sync.ContentSync
import eu.dorretix.advertisingtv.sync.SessionListener
import eu.dorretix.advertisingtv.data.api.DeviceInfo
import eu.dorretix.advertisingtv.sync.HeartbeatLoop
import eu.dorretix.advertisingtv.core.ServerClock
import eu.dorretix.advertisingtv.sync.DeviceStatusProvider
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PairingTest {
    /**
     * Switched by the test thread, read by the backend handler to decide whether pair_status
     * reports linked.
     */
    private val linked = AtomicInteger(0)

    @get:Rule(order = 0) val backend = Backend {
        // The id comes with spaces and in lower case; the app is expected to show and use AB12CD.
        on("register") { Backend.ok(""""device_id":" ab12cd ","device_key":"key-1"""") }
        on("pair_status") {
            // A 5 s poll makes the switch to linked take effect soon after the test flips it.
            if (linked.get() == 0) Backend.ok(""""linked":false,"poll_seconds":5""")
            else Backend.ok(""""linked":true,"token":"tok-1","device_name":"Fenster","customer":"Laden"""")
        }
        on("heartbeat") { Backend.ok() }
        // The playlist is missing (404); pairing and heartbeats must go on regardless.
        on("get_playlist") { Backend.error("not_found", 404) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pairingScreenShowsTheDeviceIdThenTokenAndPairingInfoAreStored() {
        // Pairing carries the trimmed, upper-cased id.
        compose.waitUntil(5_000) { backend.app.controller.state.value == AppState.Pairing("AB12CD") }
        compose.onNodeWithText("AB12CD").assertExists()
        compose.onNodeWithText("Warte auf Kopplung…").assertExists()
        // From now on pair_status answers linked, with token, device name and customer.
        linked.set(1)
        compose.waitUntil(10_000) { backend.app.controller.state.value is AppState.Paired }
        assertEquals("tok-1", backend.app.storage.loadToken())
        assertEquals(PairingInfo("Fenster", "Laden"), backend.app.storage.loadPairingInfo())
        // backend.calls records pairs of request body and auth value; this waits until a heartbeat
        // body has arrived.
        compose.waitUntil(5_000) { backend.calls.any { it.first["action"]?.jsonPrimitive?.content == "heartbeat" } }
        // The first heartbeat must already carry the token from pairing as a Bearer value.
        assertEquals("Bearer tok-1", backend.calls.first { it.first["action"]?.jsonPrimitive?.content == "heartbeat" }.second)
    }
}

/** DeviceController's registration and pairing rules, in virtual time. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DeviceControllerTest {
    /**
     * Counts register calls to pick the scripted answer.
     */
    private val registered = AtomicInteger(0)

    @get:Rule val backend = Backend {
        on("register") {
            // The first answer is invalid (no six-character id), the next ones are valid.
            when (registered.incrementAndGet()) {
                // AB-1 is not six characters, so this answer must be refused and registration
                // tried again.
                1 -> Backend.ok(""""device_id":"AB-1","device_key":"k"""")
                2 -> Backend.ok(""""device_id":"AAAAA1","device_key":"k1"""")
                else -> Backend.ok(""""device_id":"BBBBB2","device_key":"k2"""")
            }
        }
        // The device AAAAA1 is always unknown to pair_status; any other id stays unlinked.
        on("pair_status") { body ->
            if (body["device_id"]!!.jsonPrimitive.content == "AAAAA1") Backend.error("unknown_device", 404)
            else Backend.ok(""""linked":false""")
        }
    }

    @Test
    fun invalidRegistrationIsRetriedAndUnknownDeviceTwiceRegistersAgain() = runTest {
        val storage = FileDeviceStorage(Files.createTempDirectory("dc").toFile(), PlainCipher)
        val controller = controller(storage)
        controller.start()
        // Trace: register 1 is invalid and retried; register 2 gives AAAAA1, whose pair_status
        // fails twice with unknown_device; register 3 gives BBBBB2, which then waits for pairing.
        // That makes three register calls in total.
        awaitUntil(10_000) { controller.state.value == AppState.Pairing("BBBBB2") }
        assertEquals(3, backend.calls("register").size)
        // Exactly two unknown_device answers come before the controller registers again.
        assertEquals(2, backend.calls("pair_status").count { it["device_id"]!!.jsonPrimitive.content == "AAAAA1" })
        // Only the last valid identity is kept in storage.
        assertEquals(DeviceIdentity("BBBBB2", "k2"), storage.loadIdentity())
        assertNotEquals(null, storage.installId())
    }

    /**
     * Built as a TestScope extension so the controller's coroutines run in backgroundScope and end
     * with the test.
     */
    private fun kotlinx.coroutines.test.TestScope.controller(storage: FileDeviceStorage): DeviceController {
        val api = backend.api()
        val content = QuietContent()
        // DeviceInfo is fixed test data (1920 by 1080); the loop gets a no-op restart callback,
        // and one QuietContent serves both the loop and the controller.
        return DeviceController(
            api, storage, { DeviceInfo("m", "x", "15", 1920, 1080) },
            HeartbeatLoop(api, storage, ServerClock(), NoStatus, content, {}, 0L, "1.0.0", 1),
            content, backgroundScope,
        )
    }
}

/** Stores tokens as they are (the keystore does not exist under Robolectric). */
object PlainCipher : TokenCipher {
    /**
     * Encryption and decryption return the bytes unchanged, so stored tokens stay readable in the
     * test files.
     */
    override fun encrypt(plain: ByteArray) = plain
    override fun decrypt(data: ByteArray) = data
}

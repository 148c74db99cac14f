/*
 * Tests the kiosk side of the app under Robolectric. ServiceMenuTest drives MainActivity through a
 * Compose rule with key and touch events and reads the German UI texts. KioskTest works on the
 * shadow DevicePolicyManager, PackageManager and AlarmManager for lock task, provisioning, boot
 * start and the restart alarm. It also checks NoNetworkGate in virtual time, D-pad rotation and
 * the debug broadcasts. The rule order puts the backend before the Compose rule, so the mock
 * server exists when the activity starts.
 */
package eu.dorretix.advertisingtv

import android.app.Activity
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import eu.dorretix.advertisingtv.kiosk.AdminReceiver
import eu.dorretix.advertisingtv.kiosk.AppRestarter
import eu.dorretix.advertisingtv.kiosk.KioskManager
import eu.dorretix.advertisingtv.kiosk.NoNetworkGate
import eu.dorretix.advertisingtv.kiosk.ProvisioningModeActivity
import java.time.Duration
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The service menu as MainActivity opens it, and what its actions do. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ServiceMenuTest {
    /**
     * order 0 sets up the backend before rule order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val backend = Backend {
        on("register") { Backend.ok(""""device_id":"AB12CD","device_key":"k"""") }
        // pair_status never links and asks for a 300 s poll, so the app stays on the pairing
        // screen during the menu tests.
        on("pair_status") { Backend.ok(""""linked":false,"poll_seconds":300""") }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Key events are dispatched on the UI thread to the live activity, as the system would deliver
     * them.
     */
    private fun key(code: Int, action: Int) =
        compose.runOnUiThread { compose.activity.dispatchKeyEvent(KeyEvent(action, code)) }

    /**
     * A full press is a down followed by an up; the back counter reacts to these pairs.
     */
    private fun press(code: Int) { key(code, KeyEvent.ACTION_DOWN); key(code, KeyEvent.ACTION_UP) }

    @Test
    fun fiveBackTapsShowTheHintThenOpenTheMenu() {
        // backend.app is read first, so the application exists and is wired to the mock backend
        // before any input arrives.
        backend.app
        press(KeyEvent.KEYCODE_BACK)
        // After one press the hint counts the four presses still needed.
        compose.onNodeWithText("Noch 4× Zurück für das Service-Menü").assertExists()
        repeat(4) { press(KeyEvent.KEYCODE_BACK) }
        compose.onNodeWithText("Service-Menü").assertExists()
        // Once the menu is open, the countdown hint is no longer shown.
        compose.onNodeWithText("Noch 1× Zurück für das Service-Menü").assertDoesNotExist()
    }

    @Test
    fun holdingOkOrTappingTheCornerFiveTimesOpensTheMenu() {
        backend.app
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN)
        // The main looper idles 2 s of virtual time while OK is held; releasing then is too early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)   // released too early
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        compose.onNodeWithText("Service-Menü").assertDoesNotExist()
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN)
        // A hold of 3.1 s passes the threshold that the 2 s hold did not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        compose.onNodeWithText("Service-Menü").assertExists()
        // The close button may lie below the fold, so it is scrolled into view first.
        compose.onNodeWithText("Schließen").performScrollTo().performClick()
        compose.onNodeWithText("Service-Menü").assertDoesNotExist()
        // Five quick taps at (2, 2) px, in the top-left corner; down and up share the same
        // timestamp.
        repeat(5) {
            val t = SystemClock.uptimeMillis()
            compose.runOnUiThread {
                compose.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
                compose.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2f, 2f, 0))
            }
        }
        compose.onNodeWithText("Service-Menü").assertExists()
    }

    @Test
    fun actionsRunAndLeavingTheKioskNeedsTheServicePin() {
        val app = backend.app
        repeat(5) { press(KeyEvent.KEYCODE_BACK) }
        // The menu reports the pairing status, which stays unlinked with this backend.
        compose.onNodeWithText("Nicht gekoppelt").assertExists()
        // Reload is confirmed in the menu with a message.
        compose.onNodeWithText("Inhalte neu laden").performScrollTo().performClick()
        compose.onNodeWithText("Neuladen angestoßen").assertExists()
        compose.onNodeWithText("Kiosk-Modus verlassen").performScrollTo().performClick()
        compose.onNodeWithText("Service-PIN eingeben").assertExists()
        // A wrong PIN of 1111 costs one attempt; the message shows how many remain.
        for (digit in "1111") compose.onNodeWithText("$digit").performClick()
        compose.onNodeWithText("PIN falsch – noch 4 Versuche").assertExists()
        // Without a stored hash the fallback PIN opens the way out.
        for (digit in "2580") compose.onNodeWithText("$digit").performClick()
        compose.onNodeWithText("Service-Menü").assertDoesNotExist()
        // Leaving the kiosk starts an activity with the HOME category.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }
}

/** Device owner, lock task, provisioning, boot start, restart alarm, network gate, orientation. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class KioskTest {
    /**
     * A backend without handlers; these tests only need the app to exist.
     */
    @get:Rule val backend = Backend()

    @Test
    fun deviceOwnerPoliciesLockTheAppAndRelaxForTheNetworkSettings() {
        val app = backend.app
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, AdminReceiver::class.java)
        // Not device owner: nothing is locked.
        KioskManager.applyDeviceOwnerPolicies(app)
        assertFalse(dpm.isLockTaskPermitted(app.packageName))
        shadowOf(dpm).setDeviceOwner(admin)
        KioskManager.applyDeviceOwnerPolicies(app)
        // As device owner, lock task is allowed for the app's own package only.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        // A settings activity that resolves ACTION_WIFI_SETTINGS is registered, so
        // relaxForNoNetwork finds a package to let into lock task.
        val settings = ComponentName("com.android.settings", "com.android.settings.WifiSettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            settings, IntentFilter(Settings.ACTION_WIFI_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        KioskManager.relaxForNoNetwork(activity)
        // The settings package is added after the app's own, and restoreAfterNetwork takes it out
        // again.
        assertEquals(listOf(app.packageName, "com.android.settings"), dpm.getLockTaskPackages(admin).toList())
        KioskManager.restoreAfterNetwork(app)
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
    }

    @Test
    fun provisioningBootAndRestartStartTheApp() {
        val app = backend.app
        // setup() runs the activity through create, start and resume; it must answer at once with
        // OK and fully managed mode.
        val provisioning = Robolectric.buildActivity(ProvisioningModeActivity::class.java).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(provisioning).resultCode)
        assertEquals(
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(provisioning).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1),
        )
        // The manifest routes the boot and the app's own replacement (self-update) to BootReceiver.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Idling the main looper lets the receiver run; it must then have started
            // MainActivity.
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        // A crash or restart sets an alarm that starts the app again.
        AppRestarter.scheduleStart(app, 3_000)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The trigger time is elapsed realtime plus the delay, so the alarm runs on the
        // elapsed-realtime clock; Robolectric's frozen clock makes the exact match hold.
        assertEquals(SystemClock.elapsedRealtime() + 3_000, alarm.triggerAtTime)
        // The alarm's PendingIntent wraps an intent for MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }

    @Test
    fun noNetworkShowsOnlyAfterTheGraceTimeAndClearsAtOnce() = runTest {
        // The gate runs its timers in backgroundScope, so advanceTimeBy controls the grace period.
        val gate = NoNetworkGate(backgroundScope)
        gate.onConnected(false)
        // One second before the grace time ends, no banner yet.
        advanceTimeBy(NoNetworkGate.GRACE_MS - 1_000); runCurrent()
        assertFalse(gate.noNetwork.value)
        // Reconnecting and dropping again restarts the grace timer. After another GRACE_MS minus 1
        // s the banner is still off, and only 2 s later (GRACE_MS plus 1 s since the last drop) it
        // shows.
        gate.onConnected(true)
        gate.onConnected(false)
        advanceTimeBy(NoNetworkGate.GRACE_MS - 1_000); runCurrent()
        assertFalse(gate.noNetwork.value)
        advanceTimeBy(2_000); runCurrent()
        assertTrue(gate.noNetwork.value)
        // A reconnect clears the flag with no time advanced at all.
        gate.onConnected(true)
        assertFalse(gate.noNetwork.value)
    }

    @Test
    fun dpadDirectionsTurnWithTheOrientation() {
        // D-pad keys turn with the screen rotation in degrees: UP at 90 becomes RIGHT, DOWN at 180
        // becomes UP and LEFT at 270 becomes DOWN. Non-D-pad keys such as BACK pass unchanged.
        assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, MainActivity.rotateDpad(KeyEvent.KEYCODE_DPAD_UP, 90))
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, MainActivity.rotateDpad(KeyEvent.KEYCODE_DPAD_DOWN, 180))
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, MainActivity.rotateDpad(KeyEvent.KEYCODE_DPAD_LEFT, 270))
        assertEquals(KeyEvent.KEYCODE_BACK, MainActivity.rotateDpad(KeyEvent.KEYCODE_BACK, 90))
    }

    @Test
    fun debugBroadcastsReachTheApp() {
        // Handlers can also be added after the rule is built, before the app starts.
        backend.on("check_update") { Backend.ok(""""update":false""") }
        val app = backend.app
        val prefix = "eu.dorretix.advertisingtv.debug."
        // The debug broadcasts are sent with android.permission.DUMP as the receiver permission.
        app.sendBroadcast(Intent(prefix + "CHECK_UPDATE"), "android.permission.DUMP")
        Backend.eventually { assertEquals(1, backend.calls("check_update").size) }
        // The URL is plain http; size and sha256 are filled in so that the scheme is the only
        // reason for refusal.
        app.sendBroadcast(
            Intent(prefix + "UPDATE").putExtra("version_code", 9).putExtra("url", "http://x/app.apk")
                .putExtra("size", 10L).putExtra("sha256", "a".repeat(64)),
            "android.permission.DUMP",
        )
        // The refusal is shown as the last error on the device status.
        Backend.eventually { assertEquals("update_not_https", app.deviceStatus.lastErrorForDisplay) }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, AdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        KioskManager.applyDeviceOwnerPolicies(app)
        // RELEASE_OWNER is only sent once the app is device owner with lock task set, so the
        // effect of the release can be seen.
        app.sendBroadcast(Intent(prefix + "RELEASE_OWNER"), "android.permission.DUMP")
        shadowOf(Looper.getMainLooper()).idle()
        // Releasing the owner role first takes back the lock-task permission.
        assertEquals(emptyList<String>(), dpm.getLockTaskPackages(admin).toList())
    }
}

/*
 * Drives UpdateManager through a check, download, verification and install against a mock backend
 * that offers a 4096-byte APK while the reported version_code is below 2. The installer is a stub
 * that returns a fixed result and records the bytes it is asked to verify. Its pending-confirm
 * state comes from PackageApkInstaller, and installerSays changes that state by sending the system
 * installer's result broadcast. Order therefore matters: a pending confirmation must be broadcast
 * before a check is expected to be skipped.
 */
package eu.dorretix.advertisingtv

import android.content.Intent
import android.content.pm.PackageInstaller
import eu.dorretix.advertisingtv.content.HttpMediaDownloader
import eu.dorretix.advertisingtv.update.ApkInstaller
import eu.dorretix.advertisingtv.update.InstallResultReceiver
import eu.dorretix.advertisingtv.update.PackageApkInstaller
import eu.dorretix.advertisingtv.update.UpdateManager
import eu.dorretix.advertisingtv.update.UpdateState
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UpdateTest {
    private val apk = ByteArray(4096) { (it % 251).toByte() }
    /**
     * Lowercase hex SHA-256 of the APK, served as the expected hash.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Volatile because the server thread reads it when building the check_update answer.
     */
    @Volatile private var fileUrl = ""

    @get:Rule val backend = Backend {
        on("check_update") { body ->
            if (body["version_code"]!!.jsonPrimitive.content.toInt() >= 2) Backend.ok(""""update":false""")
            else Backend.ok(""""update":true,"version_code":2,"version_name":"2.0","file_url":"$fileUrl","size":4096,"sha256":"$sha"""")
        }
        file("/files/app-2.apk") { MockResponse().setBody(Buffer().write(apk)) }
    }

    private val errors = CopyOnWriteArrayList<String>()
    private val verified = CopyOnWriteArrayList<ByteArray>()

    private fun manager(result: ApkInstaller.InstallResult, requireHttps: Boolean) = UpdateManager(
        backend.api(), HttpMediaDownloader(OkHttpClient(), null), Files.createTempDirectory("upd").toFile(),
        object : ApkInstaller {
            override suspend fun install(apk: File) = result
            override fun hasPendingConfirm() = PackageApkInstaller.hasPendingConfirm()
            // Returning null accepts the file. The recorded bytes show what was actually
            // downloaded.
            override fun verify(apk: File, expectedVersionCode: Int): String? {
                verified += apk.readBytes()
                return null
            }
        },
        "im_advertising_tv", 1, { null }, { "AB12CD" }, { errors += it }, requireHttps,
    )

    @Test
    fun checkDownloadsVerifiesAndInstallsAndANeededConfirmationStaysPending() = runTest {
        fileUrl = "${backend.url}/files/app-2.apk"
        val updates = manager(ApkInstaller.InstallResult.NeedsConfirm, requireHttps = false)
        // A completed check returns the regular interval as the delay until the next check.
        assertEquals(UpdateManager.CHECK_INTERVAL_MS, updates.checkOnce())
        // The verifier saw exactly the served bytes.
        assertTrue(verified.single().contentEquals(apk))
        assertEquals(UpdateState.NeedsConfirm("2.0"), updates.state.value)
        assertEquals(listOf("update_needs_confirm"), errors)
        // While the confirmation is pending nothing is checked or loaded again.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        // This check neither asks the server nor downloads, since only one check_update call is
        // recorded.
        updates.checkOnce()
        assertEquals(1, backend.calls("check_update").size)
        // The value from the device id supplier is sent with the check.
        assertEquals("AB12CD", backend.calls("check_update")[0]["device_id"]!!.jsonPrimitive.content)
        // Once the user declines, the next check asks the server again.
        installerSays(PackageInstaller.STATUS_FAILURE_ABORTED)
        updates.checkOnce()
        assertEquals(2, backend.calls("check_update").size)
    }

    @Test
    fun aNonHttpsUpdateIsRefused() = runTest {
        fileUrl = "${backend.url}/files/app-2.apk"
        val updates = manager(ApkInstaller.InstallResult.Success, requireHttps = true)
        // The mock server speaks plain http, so with requireHttps the offer is refused before any
        // download or verify.
        updates.checkOnce()
        assertEquals(listOf("update_not_https"), errors)
        assertEquals(UpdateState.Idle, updates.state.value)
        assertTrue(verified.isEmpty())
    }

    @Test
    fun theInstallResultBroadcastReachesTheInstaller() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertTrue(PackageApkInstaller.hasPendingConfirm())
        // confirmPending starts the stored confirmation intent as an activity and reports true.
        assertTrue(PackageApkInstaller.confirmPending(backend.app))
        assertEquals(confirm.action, shadowOf(backend.app).nextStartedActivity.action)
        installerSays(PackageInstaller.STATUS_SUCCESS)
        // A success broadcast clears the pending confirmation.
        assertFalse(PackageApkInstaller.hasPendingConfirm())
    }

    /** What the system's installer does with a session's result: a broadcast to the app's receiver. */
    private fun installerSays(status: Int, confirm: Intent? = null) {
        val app = backend.app
        app.sendBroadcast(
            Intent(app, InstallResultReceiver::class.java).setAction(PackageApkInstaller.ACTION_RESULT)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).apply { confirm?.let { putExtra(Intent.EXTRA_INTENT, it) } },
        )
        // The receiver runs on the main looper, so that looper must be idled before the
        // broadcast's effect can be asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

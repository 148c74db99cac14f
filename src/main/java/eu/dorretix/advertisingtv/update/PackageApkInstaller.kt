/*
 * Installs an app update APK through an Android PackageInstaller session and turns the
 * asynchronous status broadcast into a suspending result. verify checks the downloaded file's
 * package name, version code and signers against the running app before install is called. install
 * creates a session, streams the file into it and commits it with a PendingIntent aimed at
 * InstallResultReceiver. It then waits on a CompletableDeferred kept in a shared map keyed by
 * session ID. onResult, called from the receiver, completes that deferred and keeps the
 * confirmation intent when the system asks the user to approve.
 */
package eu.dorretix.advertisingtv.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.update.ApkInstaller.InstallResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Installer ueber eine PackageInstaller-Session. Das Ergebnis kommt als
 * expliziter Broadcast ueber [InstallResultReceiver] zurueck.
 */
class PackageApkInstaller(
    private val context: Context,
    private val currentVersionCode: Int,
) : ApkInstaller {

    /** Verwirft alle noch offenen eigenen Installer-Sessions. */
    fun abandonStaleSessions() {
        val packageInstaller = context.packageManager.packageInstaller
        // mySessions lists only sessions this app created; abandon failures are swallowed so one
        // bad session does not stop the loop.
        for (session in packageInstaller.mySessions) {
            runCatching { packageInstaller.abandonSession(session.sessionId) }
        }
    }

    override fun hasPendingConfirm(): Boolean = Companion.hasPendingConfirm()

    /**
     * Returns null when the APK may be installed, otherwise a short reason string; checks run in
     * order and the first failing one wins.
     */
    override fun verify(apk: File, expectedVersionCode: Int): String? {
        val pm = context.packageManager
        val info = archiveInfo(pm, apk) ?: return "apk_unreadable"
        if (info.packageName != context.packageName) return "wrong_package ${info.packageName}"
        val code = PackageInfoCompat.getLongVersionCode(info)
        if (code != expectedVersionCode.toLong()) return "version_code $code != $expectedVersionCode"
        // Only strictly higher codes pass, e.g. expected and archive code 42 with
        // currentVersionCode 42 gives not_newer.
        if (code <= currentVersionCode.toLong()) return "not_newer"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Signers become sets of hex strings, so their order does not matter.
            val theirs = info.signingInfo?.apkContentsSigners
                ?.map { it.toCharsString() }?.toSet()
            val ours = runCatching {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            }.getOrNull()
            // Nur vergleichen, wenn beide Signatur-Sets bekannt sind
            if (!theirs.isNullOrEmpty() && !ours.isNullOrEmpty() && theirs != ours) {
                return "signature_mismatch"
            }
        }
        return null
    }

    private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            /**
             * The flag fills signingInfo for the signature check in verify; older releases read
             * without flags, and verify skips that check there.
             */
            pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.path, 0)

    /**
     * Runs on the IO dispatcher because copying the file and session calls block.
     */
    override suspend fun install(apk: File): InstallResult = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            // The declared size lets the installer reserve space before the write.
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Installation moeglichst ohne Nachfrage beim Nutzer
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = try {
            installer.createSession(params)
        } catch (e: Exception) {
            return@withContext InstallResult.Failed("session: ${e.message}")
        }

        val deferred = CompletableDeferred<InstallResult>()
        // Registered before commit so a fast broadcast finds its entry; otherwise onResult would
        // complete nothing and install would wait until the timeout.
        pending[sessionId] = deferred

        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output, bufferSize = 256 * 1024)
                        // fsync persists the written bytes before the stream closes and the
                        // session is committed.
                        session.fsync(output)
                    }
                }
                val resultIntent = Intent(context, InstallResultReceiver::class.java)
                    .setAction(ACTION_RESULT)
                    .setPackage(context.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session ID as request code keeps one PendingIntent per session; FLAG_MUTABLE
                // on S and later lets the system add status and session extras.
                val statusReceiver = PendingIntent.getBroadcast(context, sessionId, resultIntent, flags)
                session.commit(statusReceiver.intentSender)
            }
        } catch (t: Exception) {
            // Any write or commit failure drops the map entry and abandons the session so neither
            // is left behind.
            pending.remove(sessionId)
            runCatching { installer.abandonSession(sessionId) }
            return@withContext InstallResult.Failed("write: ${t.javaClass.simpleName} ${t.message.orEmpty()}")
        }

        // Waits at most 5 * 60000 = 300000 ms; on timeout the entry is removed, so a late
        // broadcast finds nothing and its null-safe complete does nothing.
        withTimeoutOrNull(INSTALL_TIMEOUT_MS) { deferred.await() }
            ?: run {
                pending.remove(sessionId)
                InstallResult.Failed("timeout")
            }
    }

    companion object {
        /** Action des Ergebnis-Broadcasts an [InstallResultReceiver]. */
        const val ACTION_RESULT = "eu.dorretix.advertisingtv.INSTALL_RESULT"
        private const val INSTALL_TIMEOUT_MS = 5 * 60_000L

        // Offene Installationen je Session-ID, bis ihr Ergebnis eintrifft
        private val pending = ConcurrentHashMap<Int, CompletableDeferred<InstallResult>>()

        // Bestaetigungs-Intent einer Installation, die auf den Nutzer wartet
        @Volatile var confirmIntent: Intent? = null
            private set

        /**
         * True from a pending-user-action status until a success or failure status clears it.
         */
        fun hasPendingConfirm(): Boolean = confirmIntent != null

        /** Startet den gehaltenen Bestaetigungsdialog; false, wenn keiner
         * vorliegt oder der Start scheitert. */
        fun confirmPending(context: Context): Boolean {
            val intent = confirmIntent ?: return false
            return runCatching {
                // A copy of the held intent gets FLAG_ACTIVITY_NEW_TASK because the context need
                // not be an Activity.
                context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { AppLog.e("Update-Bestätigung nicht aufrufbar", it) }
                .isSuccess
        }

        internal fun onResult(context: Context, intent: Intent) {
            // The defaults mark missing extras; a missing status falls into the else branch and is
            // reported as a failure.
            val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
            AppLog.i("Installation: Status $status $message")
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // NeedsConfirm ends the wait in install while the session stays open; a later
                    // broadcast for it finds no entry and only updates confirmIntent.
                    pending.remove(sessionId)?.complete(InstallResult.NeedsConfirm)
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    confirmIntent = null
                    pending.remove(sessionId)?.complete(InstallResult.Success)
                }
                else -> {
                    confirmIntent = null
                    pending.remove(sessionId)?.complete(
                        InstallResult.Failed("status $status $message".trim()))
                }
            }
        }
    }
}

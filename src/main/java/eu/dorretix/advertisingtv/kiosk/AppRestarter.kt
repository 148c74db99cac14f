package eu.dorretix.advertisingtv.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.SystemClock
import eu.dorretix.advertisingtv.core.AppLog
import kotlin.system.exitProcess

/** Startet die App verzögert per Alarm oder sofort neu. */
object AppRestarter {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a new
     * alarm replaces a pending start instead of adding one.
     */
    fun scheduleStart(context: Context, delayMs: Long) {
        val pi = PendingIntent.getActivity(
            context, 0, KioskManager.launchIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // ELAPSED_REALTIME ignores wall-clock changes and does not wake a sleeping device.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, pi)
    }

    fun restartNow(context: Context) {
        AppLog.i("App-Neustart")
        val app = context.applicationContext
        // Der Alarm startet die App nach dem Beenden des Prozesses wieder.
        scheduleStart(app, delayMs = 2_000)
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }
}

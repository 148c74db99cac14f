package eu.dorretix.advertisingtv.kiosk

import android.content.Context
import android.os.Process
import eu.dorretix.advertisingtv.core.AppLog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Fängt unbehandelte Abstürze ab, protokolliert sie und plant einen Neustart der App.
 * Der Prozess wird danach sofort beendet.
 */
class CrashRestartHandler private constructor(
    private val context: Context,
) : Thread.UncaughtExceptionHandler {

    /**
     * Order is log, file, restart alarm, then exit; the alarm must be set before the process ends.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            AppLog.e("ABSTURZ in ${thread.name}", throwable)
            writeCrashLog(throwable)
            scheduleRestart(restartDelayMs())
        } catch (_: Throwable) {
            // Der Absturz-Handler darf sich selbst niemals abstürzen lassen.
        }
        // Outside the try, so the process ends even if logging or scheduling threw.
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }

    /**
     * Bis zu [MAX_FAST_CRASHES] Abstürze innerhalb einer Minute: kurze Wartezeit,
     * bei mehr erst eine Minute.
     * @return Wartezeit bis zum Neustart, in Millisekunden.
     */
    private fun restartDelayMs(): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Missing key or bad entries give an empty list. Example: crashes at 0, 10 and 20 s give 3
        // entries and a 3 s delay; a fourth at 30 s gives 4 and 60 s.
        val recent = prefs.getString(KEY_TIMES, "").orEmpty()
            .split(',').mapNotNull { it.toLongOrNull() }
            .filter { now - it < 60_000L }
            .plus(now)
        // commit() statt apply(): Der Prozess wird gleich beendet (killProcess/exitProcess).
        prefs.edit().putString(KEY_TIMES, recent.joinToString(",")).commit()
        return if (recent.size <= MAX_FAST_CRASHES) 3_000L else 60_000L
    }

    private fun scheduleRestart(delayMs: Long) {
        AppRestarter.scheduleStart(context, delayMs)
    }

    private fun writeCrashLog(t: Throwable) {
        val file = File(context.filesDir, "crash.log")
        // Beyond 256 KiB the file is dropped and begun anew rather than trimmed; a missing file
        // has length 0.
        if (file.length() > 256 * 1024) file.delete()
        val stack = StringWriter().also { t.printStackTrace(PrintWriter(it)) }
        // Locale.ROOT keeps the stamp format independent of the device locale.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        file.appendText("=== $stamp ===\n$stack\n")
    }

    companion object {
        private const val PREFS = "crash"
        private const val KEY_TIMES = "times"
        private const val MAX_FAST_CRASHES = 3

        /**
         * Only the application context is kept, so no Activity is held alive.
         */
        fun install(context: Context) {
            Thread.setDefaultUncaughtExceptionHandler(
                CrashRestartHandler(context.applicationContext),
            )
        }
    }
}

package eu.dorretix.advertisingtv.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * In-app ring buffer of recent diagnostics. Holds the last [MAX_LINES] lines.
 */
object AppLog {
    private const val MAX_LINES = 300
    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ROOT)

    fun i(msg: String) = add("I", msg, null)
    fun w(msg: String, t: Throwable? = null) = add("W", msg, t)
    fun e(msg: String, t: Throwable? = null) = add("E", msg, t)

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads keep
     * logging.
     */
    fun recent(): List<String> = synchronized(lines) { lines.toList() }

    private fun add(level: String, msg: String, t: Throwable?) {
        // Mirror to logcat; android.util.Log may throw RuntimeException when not running on Android.
        try {
            when (level) { "E" -> Log.e(TAG, msg, t); "W" -> Log.w(TAG, msg, t); else -> Log.i(TAG, msg) }
        } catch (_: RuntimeException) {
            // Logcat mirroring is best-effort only.
        }
        val line = buildString {
            // SimpleDateFormat is not thread-safe, so the shared instance is only used under its
            // own lock.
            append(synchronized(timeFormat) { timeFormat.format(Date()) })
            append(' ').append(level).append(' ').append(msg)
            // A null throwable message appends the text "null".
            if (t != null) append(" – ").append(t::class.java.simpleName).append(": ").append(t.message)
        }
        synchronized(lines) {
            lines.addLast(line)
            // Oldest lines go first: the 301st add removes the earliest line, keeping 300.
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    private const val TAG = "iMAdTV"
}

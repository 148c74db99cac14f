package eu.dorretix.advertisingtv.sync

import android.content.Context
import android.os.StatFs
import eu.dorretix.advertisingtv.core.AppLog

/** Device status backed by the Android context. The currently playing item,
 *  schedule and channel are set from outside; errors go through reportError. */
class AndroidDeviceStatus(private val context: Context) : DeviceStatusProvider {
    @Volatile var currentItem: Int? = null
    @Volatile var currentSchedule: Int? = null
    @Volatile var currentChannel: String? = null
    @Volatile private var error: String? = null

    /** Last recorded error for display; not reset by clearLastError(). */
    @Volatile var lastErrorForDisplay: String? = null
        private set

    override fun playingItem(): Int? = currentItem
    override fun playingSchedule(): Int? = currentSchedule
    override fun playingChannel(): String? = currentChannel

    override fun lastError(): String? = error

    override fun clearLastError() {
        error = null
    }

    fun reportError(message: String) {
        AppLog.w(message)
        // Stored copies are capped at 255 characters; the log gets the full message.
        val trimmed = message.take(255)
        error = trimmed
        lastErrorForDisplay = trimmed
    }

    /**
     * Returns -1 when StatFs throws, so a negative value means the size is unknown.
     */
    override fun freeStorageMb(): Long = try {
        val stat = StatFs(context.filesDir.absolutePath)
        // Integer division rounds down: 1,572,864 bytes (1.5 MiB) reports 1.
        stat.availableBytes / (1024 * 1024)
    } catch (_: Exception) {
        -1
    }
}

package eu.dorretix.advertisingtv.sync

/**
 * Only playingItem and freeStorageMb are required; the rest default to null or do nothing.
 */
interface DeviceStatusProvider {
    fun playingItem(): Int?
    fun playingSchedule(): Int? = null
    /** Name of the channel currently playing. */
    fun playingChannel(): String? = null
    fun freeStorageMb(): Long
    /** Posledný zaznamenaný error; vymaže ho clearLastError(). */
    fun lastError(): String? = null
    fun clearLastError() {}
}

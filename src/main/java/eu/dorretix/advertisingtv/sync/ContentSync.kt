package eu.dorretix.advertisingtv.sync

import eu.dorretix.advertisingtv.data.store.DeviceIdentity

/**
 * Only isDownloading has a default; every other member must be implemented, and runSession must be
 * called from a coroutine.
 */
interface ContentSync {
    /** Currently active playlist version. */
    fun activePlaylistVersion(): String?

    /** Called with the playlist version reported by the server. */
    fun onServerPlaylistVersion(version: String)

    /** Runs the content sync for one connected session, reporting
     *  through [listener]. */
    suspend fun runSession(identity: DeviceIdentity, token: String, listener: SessionListener)

    /** Reloads the active playlist. */
    fun reload()

    /** Clears cached content. */
    fun clearCache()

    /** Clears all stored content. */
    fun clearAll()

    /** True while a content download is running. */
    fun isDownloading(): Boolean = false
}

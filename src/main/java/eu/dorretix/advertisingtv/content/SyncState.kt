package eu.dorretix.advertisingtv.content

/**
 * Live sync progress.
 *
 * [Downloading] reports both the item position ("Item 3 of 7") and the bytes
 * downloaded so far, together with the total size when it is known.
 */
sealed interface SyncState {
    /**
     * Idle and Fetching carry no data, so each is one shared instance compared by identity.
     */
    data object Idle : SyncState
    data object Fetching : SyncState
    data class Downloading(
        val index: Int,
        val count: Int,
        val bytesDone: Long,
        /** Total bytes to download, or null when unknown. */
        val bytesTotal: Long?
    ) : SyncState
    data class Waiting(val reason: String) : SyncState
}

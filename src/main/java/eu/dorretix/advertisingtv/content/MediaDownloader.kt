package eu.dorretix.advertisingtv.content

import java.io.File

/**
 * Fetches a single file from [url] and writes it to [target]. [expectedSize] / [sha256] are optional.
 */
interface MediaDownloader {
    /**
     * onProgress may report a null total, so callers cannot always compute a percentage.
     */
    suspend fun download(
        url: String,
        target: File,
        expectedSize: Long?,
        sha256: String?,
        token: String?,
        onProgress: (downloaded: Long, total: Long?) -> Unit,
    ): DownloadResult
}

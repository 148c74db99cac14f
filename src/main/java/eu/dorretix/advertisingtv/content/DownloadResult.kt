/*
 * Fixed set of six download outcomes; being sealed, a when over them can be checked as exhaustive.
 */
package eu.dorretix.advertisingtv.content

/** Outcome of a download. */
sealed interface DownloadResult {
    data object Ok : DownloadResult
    data object NotFound : DownloadResult
    /**
     * The only outcome that carries a numeric status.
     */
    data class Rejected(val httpStatus: Int) : DownloadResult
    data class Retry(val reason: String) : DownloadResult
    data class Corrupt(val reason: String) : DownloadResult
    data object NoSpace : DownloadResult
}

package eu.dorretix.advertisingtv.data.api

/**
 * Ergebnis eines Adapter-Aufrufs. Entweder Erfolg mit dekodierter Antwort
 * oder ein Fehler mit dem maschinenlesbaren [ApiErrorCode].
 */
sealed interface ApiResult<out T> {
    /**
     * Because T is out, Error and NetworkFailure typed with Nothing fit any ApiResult<T>.
     */
    data class Ok<T>(val value: T) : ApiResult<T>

    /**
     * @param code Fehlercode (siehe [ApiErrorCode]).
     * @param message Freitext zum Fehler.
     * @param httpStatus HTTP-Status.
     * @param retryAfterSeconds Vom Server vorgeschlagene Wartezeit, sonst null.
     */
    data class Error(
        val code: String,
        val message: String?,
        val httpStatus: Int,
        val retryAfterSeconds: Int? = null,
    ) : ApiResult<Nothing>

    /** Netzwerkfehler — kein HTTP-Fehler. */
    data class NetworkFailure(val cause: Throwable) : ApiResult<Nothing>
}

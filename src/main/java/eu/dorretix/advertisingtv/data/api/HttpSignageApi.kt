/*
 * Implements the signage API as JSON POSTs to one endpoint and turns each exchange into an
 * ApiResult. Each public method serializes its request, decides whether a bearer token is sent,
 * and hands the body and the matching response serializer to post. post runs the call, reads the
 * body and the Retry-After header, and leaves classification to parse. parse picks between a
 * decoded Ok value and an Error from the JSON envelope, and falls back to the HTTP status when the
 * body is not a JSON object.
 */
package eu.dorretix.advertisingtv.data.api

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [SignageApi] over HTTP. Every call POSTs a JSON body to [apiUrl]; calls
 * made with a token send it as `Authorization: Bearer <token>`.
 *
 * Every response is expected as `{ok:true,...}` or `{ok:false,error,message}`.
 * A `Retry-After` header is parsed and attached to the classified error.
 */
class HttpSignageApi(
    private val client: OkHttpClient,
    private val apiUrl: String,
    private val userAgent: String
) : SignageApi {

    /**
     * Sent without a token, so the request carries no Authorization header.
     */
    override suspend fun register(request: RegisterRequest): ApiResult<RegisterResponse> =
        post(apiJson.encodeToString(RegisterRequest.serializer(), request), token = null, RegisterResponse.serializer())

    /**
     * The request object is built here from the three arguments, and a null servicePinSha256 is
     * passed into it unchanged.
     */
    override suspend fun pairStatus(deviceId: String, deviceKey: String, servicePinSha256: String?): ApiResult<PairStatusResponse> =
        post(
            apiJson.encodeToString(PairStatusRequest.serializer(), PairStatusRequest(deviceId, deviceKey, servicePinSha256)),
            token = null,
            PairStatusResponse.serializer()
        )

    override suspend fun heartbeat(token: String, request: HeartbeatRequest): ApiResult<HeartbeatResponse> =
        post(apiJson.encodeToString(HeartbeatRequest.serializer(), request), token, HeartbeatResponse.serializer())

    override suspend fun getPlaylist(token: String, deviceId: String): ApiResult<PlaylistResponse> =
        post(apiJson.encodeToString(GetPlaylistRequest.serializer(), GetPlaylistRequest(deviceId)), token, PlaylistResponse.serializer())

    override suspend fun checkUpdate(token: String?, request: CheckUpdateRequest): ApiResult<CheckUpdateResponse> =
        post(apiJson.encodeToString(CheckUpdateRequest.serializer(), request), token, CheckUpdateResponse.serializer())

    override suspend fun report(token: String, request: ReportRequest): ApiResult<ReportResponse> =
        post(apiJson.encodeToString(ReportRequest.serializer(), request), token, ReportResponse.serializer())

    /** Sends [body]; I/O failures become [ApiResult.NetworkFailure], everything else goes through [parse]. */
    private suspend fun <T> post(body: String, token: String?, serializer: KSerializer<T>): ApiResult<T> {
        val builder = Request.Builder()
            .url(apiUrl)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
        // register and pairStatus pass null, as does checkUpdate before pairing: no Authorization header.
        if (token != null) builder.header("Authorization", "Bearer $token")
        val request = builder.post(body.toRequestBody(JSON)).build()

        return try {
            // await() enqueues the call, so cancelling the coroutine cancels the call.
            client.newCall(request).await().use { response ->
                val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
                // Only a whole number of seconds is used, clamped to 1..3600: "7200" becomes 3600,
                // "0" becomes 1, and a date value or a blank header gives null.
                val retryAfter = response.header("Retry-After")?.trim()?.toIntOrNull()?.coerceIn(1, 3600)
                // The retry hint is attached only to Error results, so Ok results drop it. A
                // missing or empty body reaches parse as an empty string.
                parse(response.code, text, serializer).let { result ->
                    if (result is ApiResult.Error) result.copy(retryAfterSeconds = retryAfter) else result
                }
            }
        } catch (e: IOException) {
            // Connection failures and errors while reading the body end up here, with no HTTP
            // status.
            ApiResult.NetworkFailure(e)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Envelope parsing. Decides success on the `ok` flag rather than the
         * HTTP status; `ok:false` responses never reach the decoder.
         */
        internal fun <T> parse(status: Int, text: String, serializer: KSerializer<T>): ApiResult<T> {
            // Anything that is not a JSON object, including empty text, yields null and takes the
            // status-based branch below.
            val envelope = try {
                apiJson.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                null
            }
                ?: return ApiResult.Error(
                    when {
                        // For example, an HTML 503 page gives SERVER_ERROR, a 429 gives
                        // TOO_MANY_REQUESTS, and a garbled 200 gives BAD_RESPONSE.
                        status == 429 -> ApiErrorCode.TOO_MANY_REQUESTS
                        status in 500..599 -> ApiErrorCode.SERVER_ERROR
                        else -> ApiErrorCode.BAD_RESPONSE
                    },
                    null,
                    status
                )

            // A missing or null ok field counts as failure, even on HTTP 200.
            val ok = envelope["ok"]?.jsonPrimitive?.booleanOrNull == true
            if (!ok) {
                // The server's own error code wins. Without one, a 5xx status gives SERVER_ERROR
                // and anything else, such as a 200 with ok:false, gives BAD_RESPONSE.
                val error = envelope["error"]?.jsonPrimitive?.contentOrNull
                    ?: if (status in 500..599) ApiErrorCode.SERVER_ERROR else ApiErrorCode.BAD_RESPONSE
                val message = envelope["message"]?.jsonPrimitive?.contentOrNull
                return ApiResult.Error(error, message, status)
            }
            return try {
                // The payload is decoded from the whole envelope, so its fields sit beside ok
                // rather than under a nested key.
                ApiResult.Ok(apiJson.decodeFromJsonElement(serializer, envelope))
            } catch (e: SerializationException) {
                // When an ok:true response has the wrong shape, it becomes BAD_RESPONSE and
                // carries the decoder's message.
                ApiResult.Error(ApiErrorCode.BAD_RESPONSE, e.message, status)
            } catch (e: IllegalArgumentException) {
                ApiResult.Error(ApiErrorCode.BAD_RESPONSE, e.message, status)
            }
        }
    }
}

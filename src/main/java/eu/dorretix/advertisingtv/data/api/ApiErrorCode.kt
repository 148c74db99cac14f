/*
 * String constants for the machine-readable error codes an API call can return, as carried in
 * ApiResult.Error.code; compare against these rather than literal strings.
 */
package eu.dorretix.advertisingtv.data.api

/**
 * Maschinenlesbare Fehlercodes der API.
 */
object ApiErrorCode {
    const val UNKNOWN_DEVICE = "unknown_device"
    const val DEVICE_DISABLED = "device_disabled"
    const val UNKNOWN_ACTION = "unknown_action"
    const val UNPAIRED = "unpaired"
    const val INVALID_REQUEST = "invalid_request"
    const val NOT_FOUND = "not_found"
    const val TOO_MANY_REQUESTS = "too_many_requests"
    const val SERVER_ERROR = "server_error"
    const val BAD_RESPONSE = "bad_response"
}

package eu.dorretix.advertisingtv.data.api

/**
 * register and pairStatus take no token; checkUpdate takes one if the device has it (it may run
 * before pairing); every other call needs one passed in explicitly.
 */
interface SignageApi {
    suspend fun register(request: RegisterRequest): ApiResult<RegisterResponse>
    suspend fun pairStatus(
        deviceId: String,
        deviceKey: String,
        servicePinSha256: String? = null,
    ): ApiResult<PairStatusResponse>
    suspend fun heartbeat(token: String, request: HeartbeatRequest): ApiResult<HeartbeatResponse>
    suspend fun checkUpdate(token: String?, request: CheckUpdateRequest): ApiResult<CheckUpdateResponse>
    suspend fun report(token: String, request: ReportRequest): ApiResult<ReportResponse>
    suspend fun getPlaylist(
        token: String,
        deviceId: String,
    ): ApiResult<PlaylistResponse>
}

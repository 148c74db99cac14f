package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo de la petición para obtener la playlist.
 *
 * @property deviceId Identificador del dispositivo (ej: "dispositivo-001").
 * @property action Acción solicitada al API. Por defecto "get_playlist".
 *
 * Ejemplo:
 * {
 *   "device_id": "dispositivo-001",
 *   "action": "get_playlist"
 * }
 */
@Serializable
data class GetPlaylistRequest(
    @SerialName("device_id")
    val deviceId: String,
    val action: String = "get_playlist"
)

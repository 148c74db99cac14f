/*
 * Holds serializable settings that map the JSON keys image_url, size and sha256 to Kotlin fields;
 * absent keys take the defaults, so mode falls back to black.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdleConfig(
    val mode: String = MODE_BLACK,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("size") val imageSize: Long? = null,
    @SerialName("sha256") val imageSha256: String? = null,
    val mime: String? = null,
    val own: Boolean = false,
    val brand: IdleBrand? = null,
) {
    companion object {
        /**
         * mode is a plain String, so values other than these two constants still deserialize
         * unchanged.
         */
        const val MODE_BLACK = "black"
        const val MODE_LOGO = "logo"
    }
}

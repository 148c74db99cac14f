/*
 * Slide read via kotlinx.serialization; only text is required, the rest default to null when
 * missing.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrandSlide(
    val lang: String? = null,
    val text: String,
    @SerialName("qr_url") val qrUrl: String? = null,
    @SerialName("qr_caption") val qrCaption: String? = null,
)

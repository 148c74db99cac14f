/*
 * Holds serializable branding settings: an optional background, a slide interval read from
 * "slide_seconds", and slides, each defaulting when absent.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdleBrand(
    val background: BrandAsset? = null,
    @SerialName("slide_seconds") val slideSeconds: Int = DEFAULT_SLIDE_SECONDS,
    val slides: List<BrandSlide> = emptyList(),
) {
    companion object {
        /**
         * Applies only when the key is missing; zero or negative values in the input are kept as
         * given.
         */
        const val DEFAULT_SLIDE_SECONDS = 8
    }
}

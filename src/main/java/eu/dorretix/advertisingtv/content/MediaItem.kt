package eu.dorretix.advertisingtv.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One media entry.
 *
 * `type` is one of: video, image, youtube, web.
 */
@Serializable
data class MediaItem(
    val id: Int,
    val type: String,
    val url: String? = null,
    val size: Long? = null,
    val sha256: String? = null,
    val mime: String? = null,
    val mute: Boolean = true,
    val fit: String? = null,
    val duration: Int? = null,
    @SerialName("youtube_id") val youtubeId: String? = null,
    @SerialName("web_url") val webUrl: String? = null,
    @SerialName("reload_seconds") val reloadSeconds: Int? = null,
) {
    /** True for an HLS / m3u8 video stream, which is never downloaded. */
    val isStream: Boolean
        get() = type == TYPE_VIDEO &&
            (mime?.contains("mpegurl", ignoreCase = true) == true ||
                url?.substringBefore('?')?.endsWith(".m3u8", ignoreCase = true) == true)

    /** Whether this item has to be downloaded before it can play. */
    val needsDownload: Boolean get() = (type == TYPE_VIDEO || type == TYPE_IMAGE) && !isStream

    /** Whether the playback position can be sought (video and YouTube items). */
    val seekable: Boolean get() = type == TYPE_VIDEO || type == TYPE_YOUTUBE

    /** Whether the item needs the network to play (YouTube, web or stream). */
    val needsNetwork: Boolean get() = type == TYPE_YOUTUBE || type == TYPE_WEB || isStream

    /**
     * The type flags above compare `type` with these exact, case-sensitive strings, so an unknown
     * value such as "Video" leaves every flag false.
     */
    companion object {
        const val TYPE_VIDEO = "video"
        const val TYPE_IMAGE = "image"
        const val TYPE_YOUTUBE = "youtube"
        const val TYPE_WEB = "web"
        /**
         * Expected values for `fit`. Nothing in this class checks `fit`, so any other string, or
         * null, still deserializes unchanged.
         */
        const val FIT_CONTAIN = "contain"
        const val FIT_COVER = "cover"
    }
}

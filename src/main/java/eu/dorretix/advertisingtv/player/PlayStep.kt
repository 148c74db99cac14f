package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.MediaItem
import java.io.File

/**
 * Jeden krok přehrávání.
 *
 * @property seq            sekvenční číslo přehrání
 * @property item           null => idle (žádný kandidát)
 * @property file           lokální soubor
 * @property durationMs     délka k zobrazení
 * @property startOffsetMs  počáteční posun přehrávání
 * @property scheduleId     id schedule, ve kterém item běží
 * @property campaign       campaign id nebo `null`
 */
data class PlayStep(
    val seq: Long,
    val item: MediaItem?,
    val file: File?,
    val durationMs: Long,
    val startOffsetMs: Long = 0,
    val scheduleId: Int? = null,
    val campaign: Int? = null,
) {
    /**
     * Type strings must match exactly; any other type, or idle, leaves all four flags false.
     */
    val isVideo: Boolean get() = item?.type == MediaItem.TYPE_VIDEO
    val isImage: Boolean get() = item?.type == MediaItem.TYPE_IMAGE
    val isYouTube: Boolean get() = item?.type == MediaItem.TYPE_YOUTUBE
    val isWeb: Boolean get() = item?.type == MediaItem.TYPE_WEB
    /**
     * Idle depends only on item; file may still be set.
     */
    val isIdle: Boolean get() = item == null
}

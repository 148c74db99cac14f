package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.MediaItem
import java.io.File

/**
 * Kandidát pro výběr další položky.
 */
data class Candidate(
    val item: MediaItem?,
    val file: File?,
    val durationMs: Long,
    /** lokální start-offset */
    val startOffsetMs: Long = 0,
    /** inzerční schedule-id */
    val scheduleId: Int? = null,
    /** inzerční campaign-id */
    val campaign: Int? = null,
)

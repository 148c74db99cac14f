package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.Schedule
import java.time.ZonedDateTime

/**
 * Aktivní plán: [schedule] spolu s jeho kotevním časem [anchor].
 */
data class ActiveSchedule(
    val schedule: Schedule,
    val anchor: ZonedDateTime,
)

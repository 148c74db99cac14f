package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.ForeignSlot
import eu.dorretix.advertisingtv.content.Playlist
import eu.dorretix.advertisingtv.content.Schedule
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/** Rechnet geschlossene Zeitfenster gegen die aktuelle Uhrzeit. */
object ScheduleEvaluator {

    /**
     * Aktuell geltendes Zeitfenster (das mit der höchsten Priorität).
     * ZonedDateTime, damit Mitternachtsfenster ihr Fenster-Datum behalten.
     */
    fun active(playlist: Playlist, now: ZonedDateTime): ActiveSchedule? {
        // With equal priorities, `maxByOrNull` keeps the first schedule in list order. With no
        // matching schedule, the result is null.
        return playlist.schedules
            .mapNotNull { s -> occurrence(s, now)?.let { it to s } }
            .maxByOrNull { (_, s) -> s.priority }
            ?.let { (active, _) -> active }
    }

    fun occurrence(s: Schedule, now: ZonedDateTime): ActiveSchedule? {
        // Times must be ISO format like "08:00". Anything else throws `DateTimeParseException`.
        val start = LocalTime.parse(s.start)
        val end = LocalTime.parse(s.end)
        val today = now.toLocalDate()
        val t = now.toLocalTime()
        return when {
            // The occurrence starts at midnight of today in the zone of `now`.
            start == end ->
                // Ganztägig: start == end.
                if (runsOn(s, today)) ActiveSchedule(s, today.atStartOfDay(now.zone))
                else null

            start < end ->
                // Normales Tagesfenster.
                if (runsOn(s, today) && t >= start && t < end)
                    ActiveSchedule(s, ZonedDateTime.of(today, start, now.zone))
                else null

            else ->
                // Über Mitternacht: 23:00–05:00
                when {
                    t >= start && runsOn(s, today) ->
                        ActiveSchedule(s, ZonedDateTime.of(today, start, now.zone))

                    // Example: a 23:00–05:00 window at 02:00 on Saturday checks Friday's weekday
                    // and validity, and its occurrence starts Friday at 23:00.
                    t < end -> {
                        // Das Startdatum ist gestern.
                        val yesterday = today.minusDays(1)
                        if (runsOn(s, yesterday))
                            ActiveSchedule(s, ZonedDateTime.of(yesterday, start, now.zone))
                        else null
                    }
                    else -> null
                }
        }
    }

    private fun runsOn(s: Schedule, day: LocalDate): Boolean =
        day.dayOfWeek.value in s.days && validOn(s.validFrom, s.validUntil, day)

    /**
     * Gültigkeit gilt für den GANZEN Abschnitt. Läuft ein
     * Mitternachtsfenster Freitag→Samstag, endet es am Samstag – ist
     * der Freitag nicht mehr gültig, darf er auch nach Mitternacht nicht
     * mehr starten. Der Samstagsmorgen gehört zum Freitagsfenster.
     */
    fun validOn(validFrom: String?, validUntil: String?, day: LocalDate): Boolean =
        (validFrom == null || !day.isBefore(LocalDate.parse(validFrom))) &&
            (validUntil == null || !day.isAfter(LocalDate.parse(validUntil)))

    /** Am Datum gültige Foreign-Slots mit mindestens einem Eintrag. */
    fun validForeignSlots(playlist: Playlist, day: LocalDate): List<ForeignSlot> =
        if (!playlist.foreign.enabled) emptyList()
        else playlist.foreign.slots.filter { validOn(it.validFrom, it.validUntil, day) && it.entries.isNotEmpty() }
}

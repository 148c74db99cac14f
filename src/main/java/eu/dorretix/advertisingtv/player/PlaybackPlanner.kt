package eu.dorretix.advertisingtv.player

import eu.dorretix.advertisingtv.content.ActiveContent

/**
 * Entscheidet, WELCHEN Inhalt das Gerät als nächstes spielt.
 *
 * Der [PlaybackController] fragt nur „wann wechseln / ist Schluss?“,
 * der Planer antwortet mit Inhalt + Dauer.
 */
interface PlaybackPlanner {

    /** Nächsten Abschnitt wählen. Datei-/Abspielfehler loggt der Controller selbst. */
    fun next(content: ActiveContent, previousFailed: Boolean = false): Candidate

    /**
     * Soll der NOCH LAUFENDE Abschnitt sofort beendet werden?
     */
    fun shouldInterrupt(content: ActiveContent, current: PlayStep): Boolean = false

    /**
     * Id des Zeitplans, dessen Fenster JETZT gilt – null, wenn keiner gilt.
     */
    fun activeScheduleId(content: ActiveContent): Int? = null

    /**
     * Planer-Uhr um [ms] (die Pausendauer) nach vorn rücken.
     */
    fun shiftClock(ms: Long) {}

    /** Zyklus zurücksetzen (z.B. nach Inhaltswechsel). */
    fun reset() {}
}

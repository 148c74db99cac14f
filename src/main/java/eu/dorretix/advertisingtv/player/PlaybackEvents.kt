package eu.dorretix.advertisingtv.player

/**
 * Zusätzlicher Hörer am [PlaybackController].
 */
interface PlaybackEvents {
    /** Es startet gerade dieser Abschnitt (null = Leerlauf). */
    fun onStep(step: PlayStep?)
    /** Der Abschnitt wird auf einem Bildschirm wirklich gezeigt. */
    fun onShown(step: PlayStep)
    /** Der Abschnitt wurde regulär zu Ende gespielt (nicht abgebrochen). */
    fun onCompleted(step: PlayStep)
}

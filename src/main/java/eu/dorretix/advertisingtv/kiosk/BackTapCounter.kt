package eu.dorretix.advertisingtv.kiosk

/**
 * Zählt Rücktasten: Nach [REQUIRED] Rücktasten mit Lücken von höchstens [GAP_MS] wird
 * ausgelöst, eine längere Pause beginnt von vorn. Reine Logik ohne Android-Abhängigkeit.
 */
class BackTapCounter(
    private val required: Int = REQUIRED,
    private val gapMs: Long = GAP_MS,
) {
    private var count = 0
    /**
     * Long.MIN_VALUE marks "no press yet"; it is only read while count > 0, so nowMs - lastAt
     * never overflows.
     */
    private var lastAt = Long.MIN_VALUE

    /**
     * Meldet eine Rücktaste zur Uhrzeit [nowMs] und liefert, wie viele bis zur Sperre noch
     * fehlen. Ausgelöst (`0`) wird genau [required]-mal nacheinander, ohne dazwischenliegende
     * Pause von mehr als [gapMs]. Bei `0` beginnt die Zählung anschließend von vorn.
     */
    fun press(nowMs: Long): Int {
        // A gap of exactly gapMs still counts. With the defaults, presses at 0, 3000, 6000, 9000
        // and 12000 ms trigger.
        if (count > 0 && nowMs - lastAt > gapMs) count = 0
        lastAt = nowMs
        count += 1
        val remaining = required - count
        // With required of 1 or less the first press already triggers.
        if (remaining <= 0) {
            reset()
            return 0
        }
        return remaining
    }

    /** Rücktasten, die bis zur Sperre noch fehlen — oder `null`, ohne noch laufende Zählung. */
    fun remaining(nowMs: Long): Int? =
        if (count == 0 || nowMs - lastAt > gapMs) null else required - count

    fun reset() {
        count = 0
        lastAt = Long.MIN_VALUE
    }

    companion object {
        /** So viele Rücktasten…  */
        const val REQUIRED = 5

        /** …und je Lücke höchstens so viele Millisekunden, sonst beginnt die Zählung von vorn. */
        const val GAP_MS = 3_000L

        /** Dauer der Sperre nach ausgelöster Geste, in Millisekunden. */
        const val BACK_LOCK_MS = 5_000L
    }
}

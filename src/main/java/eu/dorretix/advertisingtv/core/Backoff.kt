package eu.dorretix.advertisingtv.core

/**
 * Stepped backoff: each call returns the next delay from [stepsSeconds],
 * staying at the last step once it is reached, until [reset] is called.
 */
class Backoff(
    private val stepsSeconds: List<Long> = DEFAULT_STEPS
) {
    private var attempt = 0

    fun nextDelayMs(): Long {
        // Sixth and later calls repeat the last step: 10, 30, 60, 120, 300, 300 s. An empty step
        // list throws on the first call.
        val seconds = stepsSeconds[attempt.coerceAtMost(stepsSeconds.lastIndex)]
        attempt++
        return seconds * 1000
    }

    fun reset() {
        attempt = 0
    }

    companion object {
        val DEFAULT_STEPS = listOf(10L, 30L, 60L, 120L, 300L)
    }
}

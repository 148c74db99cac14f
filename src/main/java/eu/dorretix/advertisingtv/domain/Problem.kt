package eu.dorretix.advertisingtv.domain

/** Ein verständlicher Problemgrund für die Anzeige. */
enum class Problem {
    /**
     * Registering and Pairing hold one of these; null means no problem.
     */
    NO_NETWORK, SERVER_ERROR, UNKNOWN_DEVICE, TOO_MANY_REQUESTS,
}

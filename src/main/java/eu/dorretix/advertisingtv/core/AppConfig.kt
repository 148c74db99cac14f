package eu.dorretix.advertisingtv.core

/**
 * Build-time app configuration.
 *
 * All backend traffic goes to this server.
 */
object AppConfig {
    /** Backend root (used to build the pairing URL); the system property `advertisingtv.server` overrides it. */
    val serverBaseUrl: String = System.getProperty("advertisingtv.server") ?: "https://my.signage-vendor.example"
    /** Signage API root. */
    val apiUrl = "$serverBaseUrl/api/signage"

    /** Baked-in client identity. */
    val appId = "im_advertising_tv"
    /**
     * Version values are fixed literals here, not read from the build, so both need updating
     * together.
     */
    val appVersion = "1.0.0"
    val versionCode = 1

    /** Poll period while pairing. */
    const val DEFAULT_PAIR_POLL_SECONDS = 10

    /** Bounds for the poll period. */
    const val MIN_POLL_SECONDS = 5
    /**
     * With MIN_POLL_SECONDS this gives a poll range of 5..300 seconds, at most five minutes.
     */
    const val MAX_POLL_SECONDS = 300

    /** Poll period for a device the server does not know. */
    const val UNKNOWN_DEVICE_POLL_SECONDS = 60

    /** Whether the fake API is used instead of the real server (system property `advertisingtv.fakeApi`). */
    val useFakeApi: Boolean = System.getProperty("advertisingtv.fakeApi").toBoolean()

    /** Pairing URL for the given device. */
    fun pairingUrl(deviceId: String): String =
        "$serverBaseUrl/kunde/schaufenster-tv?device=$deviceId"
}

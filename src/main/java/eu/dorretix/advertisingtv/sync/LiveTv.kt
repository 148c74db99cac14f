package eu.dorretix.advertisingtv.sync

import java.net.URI
import java.util.Locale

/**
 * URL pravidla pro live TV — pure Kotlin, Android-free.
 *
 * Weby na [HTTPS_ONLY_DOMAINS] se NIKDY nenačítají přes http. Ostatní domény
 * cleartext smějí.
 */
object LiveTv {

    /** Domény, které se přes HTTP načítat nesmějí (případné podsubdomény včetně). */
    val HTTPS_ONLY_DOMAINS: List<String> = listOf("https-only-vendor.example")

    /**
     * Ověří URL feedu.
     *
     * @return `null` = URL se smí načítat; jinak důvod zamítnutí
     * (`live_stream_error: ...` nebo `cleartext_blocked: <host>`).
     */
    fun checkUrl(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull()
        // Unparseable input or a URL without a host (relative, or like "mailto:x") is rejected
        // before any scheme check. The host is lowercased so domain matching ignores case.
        val host = uri?.host?.lowercase(Locale.ROOT)
            ?: return "live_stream_error: url"
        // https passes for every host; only plain http is checked against the domain list.
        if (uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.scheme.equals("http", ignoreCase = true)) {
            return "live_stream_error: scheme"
        }
        return if (isCleartextAllowed(host)) null else "cleartext_blocked: $host"
    }

    /** CLEARTEXT (http) na [host] je dovolený = doména není na HTTPS-only listu. */
    fun isCleartextAllowed(host: String): Boolean {
        // A trailing dot is stripped so "a.example." matches the same as "a.example".
        val h = host.lowercase(Locale.ROOT).trimEnd('.')
        // The dot boundary blocks "x.https-only-vendor.example" but not
        // "xhttps-only-vendor.example".
        return HTTPS_ONLY_DOMAINS.none { d -> h == d || h.endsWith(".$d") }
    }

    /** `scheme://host` pro log/UI — bez path a query. */
    fun hostForLog(url: String): String {
        // Unparseable input logs as "?". A parsed URL without a host prints "null" for the host.
        val uri = runCatching { URI(url) }.getOrNull() ?: return "?"
        return "${uri.scheme}://${uri.host}"
    }
}

package eu.dorretix.advertisingtv.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Der Fernseh-Sender, den ein Heartbeat als Live-Umschaltung uebermittelt.
 * `stream_url` muss mit http(s) beginnen — der Parser verwirft alles andere.
 */
data class LiveChannel(
    val channelId: String,
    val name: String?,
    /** Bild-Verweis; nur http(s), sonst null. */
    val logoUrl: String?,
    val streamUrl: String,
) {
    /**
     * Leaves out both URLs, so log lines show only ID and name.
     */
    override fun toString(): String = "LiveChannel($channelId, $name)"

    companion object {
        /** Aus dem `live`-Feld der Heartbeat-Antwort; ohne `channel_id` oder
         *  gueltige `stream_url` -> null. */
        fun parse(e: JsonElement?): LiveChannel? {
            // Fehlend/leer/"null" -> null.
            fun str(obj: JsonObject, key: String): String? {
                // Objects, arrays and absent keys count as missing.
                val prim = obj[key] as? JsonPrimitive ?: return null
                val text = prim.contentOrNull?.trim() ?: return null
                // Whitespace-only values and the literal text "null" are treated like a missing
                // field.
                return text.takeIf { it.isNotEmpty() && it != "null" }
            }

            // Anything but a JSON object, including null, means no live channel.
            val obj = e as? JsonObject ?: return null
            val channelId = str(obj, "channel_id") ?: return null
            val streamUrl = str(obj, "stream_url")
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?: return null
            // An invalid logo only drops the logo; the channel is still returned.
            return LiveChannel(
                channelId = channelId,
                name = str(obj, "name"),
                logoUrl = str(obj, "logo_url")
                    ?.takeIf { it.startsWith("https://") || it.startsWith("http://") },
                streamUrl = streamUrl,
            )
        }
    }
}

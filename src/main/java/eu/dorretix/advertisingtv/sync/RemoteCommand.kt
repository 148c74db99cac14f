package eu.dorretix.advertisingtv.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Remote ovládání — příkaz z command payloadu. */
data class RemoteCommand(
    /** Id příkazu z payloadu. */
    val id: String?,
    val name: String,
    /** Kanál z payloadu (klíč `channel`). */
    val channel: LiveChannel? = null,
) {
    /* Názvy příkazů. */
    companion object {
        /**
         * parse never checks names against these, so any non-empty string becomes a command.
         * Callers must compare name with these constants.
         */
        const val RELOAD = "reload"
        const val CHECK_UPDATE = "check_update"
        const val CLEAR_CACHE = "clear_cache"
        const val RESTART_APP = "restart_app"
        const val PLAY_CHANNEL = "play_channel"
        const val RESUME_PLAYLIST = "resume_playlist"

        /**
         * Parsuje command payload.
         * Přijme: holý text (`"reload"`), JSON objekt s klíčem command/name/action/type
         * (první neprázdný vyhrává, volitelně `id` a `channel`), jinak null
         * (neznámý tvar se tiše zahodí).
         */
        fun parse(element: JsonElement): RemoteCommand? = when (element) {
            is JsonPrimitive -> element.contentOrNull
                ?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { RemoteCommand(null, it) }
            is JsonObject -> (parseStr(element, "command")
                ?: parseStr(element, "name")
                ?: parseStr(element, "action")
                ?: parseStr(element, "type"))
                ?.let { RemoteCommand(parseStr(element, "id"), it, LiveChannel.parse(element["channel"])) }
            else -> null
        }

        /**
         * JSON null, objects and arrays count as absent, so the lookup falls through to the next
         * key. Whitespace-only values count as empty. A numeric id such as 42 becomes "42".
         */
        private fun parseStr(element: JsonObject, key: String): String? =
            (element[key] as? JsonPrimitive)?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() }
    }
}

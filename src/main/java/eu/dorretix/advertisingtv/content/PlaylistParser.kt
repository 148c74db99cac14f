/*
 * Turns a raw playlist response into a Playlist. Any item, schedule, foreign slot or idle slide
 * that fails validation is dropped with a logged warning instead of failing the whole parse. parse
 * validates items first, because the resulting set of item ids is what schedule and foreign-slot
 * timeline entries are checked against. The validated slot length is computed once and passed to
 * both. It bounds entries in slots mode and in foreign slots. cleanEntries holds the shared entry
 * rules, and the idle block is read field by field from raw JSON rather than decoded whole.
 */
package eu.dorretix.advertisingtv.content

import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.data.api.PlaylistResponse
import eu.dorretix.advertisingtv.data.api.apiJson
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Plausibilisiert die Playlist-Antwort: defekte Inhalte/Pläne werden verworfen
 * und protokolliert, nicht als Fehler gemeldet.
 */
object PlaylistParser {

    /**
     * Upper bound for a schedule loop and for free-mode entry ends: one day in seconds.
     */
    private const val MAX_LOOP_SECONDS = 86_400
    private const val MAX_SLIDE_SECONDS = 600
    private const val MIN_SLIDE_SECONDS = 3
    /**
     * Accepts 24-hour HH:mm from 00:00 to 23:59; "24:00" or "7:30" fail.
     */
    private val TIME = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")
    private val YOUTUBE_ID = Regex("""^[A-Za-z0-9_-]{6,20}$""")

    fun parse(resp: PlaylistResponse): Playlist {
        // distinctBy keeps the first valid item for each id, so a later duplicate is silently
        // ignored.
        val items = resp.items.mapNotNull { parseItem(it) }
            .distinctBy { it.id }

        // Only ids of items that survived validation, so timeline entries pointing at rejected
        // items are dropped later.
        val itemIds = items.map { it.id }.toSet()
        // A missing slot length or one outside 5..3600 falls back to the default; the same value
        // feeds schedules and foreign slots.
        val slotSeconds = resp.slotSeconds?.takeIf { it in 5..3600 } ?: Playlist.DEFAULT_SLOT_SECONDS

        val schedules = resp.schedules.mapNotNull { parseSchedule(it, itemIds, slotSeconds) }

        return Playlist(
            version = resp.playlistVersion,
            timezone = resp.timezone,
            orientation = resp.orientation,
            idle = parseIdle(resp.idle),
            slotSeconds = slotSeconds,
            items = items,
            schedules = schedules,
            foreign = parseForeign(resp.foreign, itemIds, slotSeconds),
        )
    }

    /**
     * Returns null both for JSON that does not decode into a MediaItem and for a decoded item
     * whose type-specific fields are unusable.
     */
    private fun parseItem(e: JsonElement): MediaItem? {
        val item = try {
            apiJson.decodeFromJsonElement(MediaItem.serializer(), e)
        } catch (ex: Exception) {
            AppLog.w("Inhalt übersprungen (unlesbar): ${ex.message?.take(120)}")
            return null
        }
        val problem = when (item.type) {
            // Image and video accept http or https; a size is optional but must be positive when
            // given.
            MediaItem.TYPE_IMAGE, MediaItem.TYPE_VIDEO -> when {
                item.url.isNullOrBlank() -> "ohne url"
                !(item.url.startsWith("https://") || item.url.startsWith("http://")) -> "url ungültig"
                item.size != null && item.size <= 0 -> "size ungültig"
                else -> null
            }
            // Six to twenty characters of letters, digits, underscore or hyphen.
            MediaItem.TYPE_YOUTUBE -> if (item.youtubeId != null && YOUTUBE_ID.matches(item.youtubeId)) null
                         else "youtube_id ungültig"
            // Web content requires https, unlike image and video URLs.
            MediaItem.TYPE_WEB -> if (item.webUrl != null && item.webUrl.startsWith("https://")) null
                     else "web_url fehlt/kein https"
            else -> "unbekannter Typ '${item.type}'"
        }
        if (problem != null) {
            AppLog.w("Inhalt ${item.id} übersprungen: $problem")
            return null
        }
        // A checksum is kept only if it is exactly 64 characters after trimming and lowercasing;
        // anything else becomes null rather than rejecting the item.
        return item.copy(sha256 = item.sha256?.trim()?.lowercase()?.takeIf { it.length == 64 })
    }

    private fun parseSchedule(e: JsonElement, itemIds: Set<Int>, slotSeconds: Int): Schedule? {
        val s = try {
            apiJson.decodeFromJsonElement(Schedule.serializer(), e)
        } catch (ex: Exception) {
            AppLog.w("Zeitplan übersprungen (unlesbar): ${ex.message?.take(120)}")
            return null
        }
        // Checks run in order and only the first problem found is logged.
        val problem = when {
            !TIME.matches(s.start) || !TIME.matches(s.end) -> "start/end ungültig"
            s.days.isEmpty() || s.days.any { it !in 1..7 } -> "days ungültig"
            s.validFrom != null && !isDate(s.validFrom) -> "valid_from ungültig"
            s.validUntil != null && !isDate(s.validUntil) -> "valid_until ungültig"
            s.mode != "free" && s.mode != "slots" -> "mode '${s.mode}' unbekannt"
            else -> null
        }
        if (problem != null) {
            AppLog.w("Zeitplan ${s.id} übersprungen: $problem")
            return null
        }
        val timeline = cleanEntries(s.timeline, itemIds, "Zeitplan ${s.id}") { entry ->
            if (s.mode == "slots") {
                (entry.start % (2 * slotSeconds)) + entry.duration <= slotSeconds
            } else {
                entry.end <= MAX_LOOP_SECONDS
            }
        }
        // Schleifenlänge = Timeline-Dauer (bei Slots auf Doppel-Slots aufgerundet), mindestens die angegebene Länge
        var loopLength = timeline.maxOfOrNull { it.end } ?: 0
        if (s.mode == "slots") {
            // Rounds up to a multiple of two slots: end 70 with 30 s slots gives (70 + 59) / 60 =
            // 2, so 120; an empty timeline stays 0.
            loopLength = ((loopLength + 2 * slotSeconds - 1) / (2 * slotSeconds)) * 2 * slotSeconds
        }
        val length = maxOf(s.length, loopLength)
        // A schedule with no entries and no positive declared length ends at 0 and is dropped
        // here.
        if (length !in 1..MAX_LOOP_SECONDS) {
            AppLog.w("Zeitplan ${s.id} übersprungen: length $length ungültig")
            return null
        }
        return s.copy(length = length, timeline = timeline)
    }

    private fun parseForeign(e: JsonElement?, itemIds: Set<Int>, slotSeconds: Int): Foreign {
        // A missing or non-object foreign block yields the default Foreign.
        val obj = e as? JsonObject ?: return Foreign()
        // Missing or non-boolean values count as disabled.
        val enabled = (obj["enabled"] as? JsonPrimitive)?.booleanOrNull == true
        val slotsArr = obj["slots"] as? JsonArray ?: JsonArray(emptyList())
        val slots = slotsArr.mapNotNull { el ->
            val slot = try {
                apiJson.decodeFromJsonElement(ForeignSlot.serializer(), el)
            } catch (ex: Exception) {
                AppLog.w("Fremd-Slot übersprungen (unlesbar): ${ex.message?.take(120)}")
                return@mapNotNull null
            }
            if ((slot.validFrom != null && !isDate(slot.validFrom)) ||
                (slot.validUntil != null && !isDate(slot.validUntil))
            ) {
                AppLog.w("Fremd-Slot (Kampagne ${slot.campaign}) übersprungen: Datum ungültig")
                return@mapNotNull null
            }
            val entries = cleanEntries(slot.entries, itemIds, "Fremd-Slot ${slot.campaign}") {
                // Foreign entries must end within one slot length.
                it.end <= slotSeconds
            }
            // A slot left with no valid entries is dropped entirely.
            if (entries.isEmpty()) null else slot.copy(entries = entries)
        }
        return Foreign(enabled, slots)
    }

    private fun cleanEntries(
        raw: List<TimelineEntry>,
        itemIds: Set<Int>,
        where: String,
        fitsWindow: (TimelineEntry) -> Boolean,
    ): List<TimelineEntry> {
        // Entries are walked by start time, and cursor holds the end of the last kept entry. Any
        // entry starting before it counts as overlapping. Rejected entries do not move the cursor,
        // so they cannot block later ones.
        val kept = mutableListOf<TimelineEntry>()
        var cursor = 0
        for (e in raw.sortedBy { it.start }) {
            val why = when {
                e.start < 0 || e.duration < 1 -> "Zeit ungültig"
                e.item !in itemIds -> "Inhalt ${e.item} fehlt"
                e.start < cursor -> "überlappt"
                !fitsWindow(e) -> "passt nicht in den Slot"
                else -> null
            }
            if (why != null) {
                AppLog.w("$where: Eintrag ${e.item}@${e.start}s übersprungen ($why)")
                continue
            }
            kept.add(e)
            cursor = e.end
        }
        return kept
    }

    /**
     * Valid only for ISO dates such as 2024-03-01 that LocalDate.parse accepts.
     */
    private fun isDate(s: String): Boolean = runCatching { LocalDate.parse(s) }.isSuccess

    private fun parseIdle(e: JsonElement?): IdleConfig {
        val obj = e as? JsonObject ?: return IdleConfig()

        // Yields null for a missing key, a non-primitive value or JSON null.
        fun str(key: String): String? = (obj[key] as? JsonPrimitive)
            ?.takeIf { it !is JsonNull }
            ?.contentOrNull

        // An unknown or missing mode falls back to black.
        val mode = str("mode")?.takeIf { it == IdleConfig.MODE_LOGO || it == IdleConfig.MODE_BLACK } ?: IdleConfig.MODE_BLACK
        val own = (obj["own"] as? JsonPrimitive)?.booleanOrNull == true
        // An image URL is kept only if it is http(s) and the mode is logo; in black mode it is
        // always null.
        val imageUrl = str("image_url")?.takeIf { isHttpUrl(it) }.takeIf { mode == IdleConfig.MODE_LOGO }
        // The plain key wins over the image_ prefixed one; non-numeric or non-positive sizes
        // become null.
        val size = (str("size") ?: str("image_size"))?.toLongOrNull()?.takeIf { it > 0 }
        val sha = (str("sha256") ?: str("image_sha256"))
            ?.lowercase()?.takeIf { it.length == 64 }
        val mime = str("mime")

        // Folien nur im Logo-Modus und nur, wenn "own" nicht gesetzt ist.
        val brand = if (mode == IdleConfig.MODE_LOGO && !own) parseBrand(obj["brand"]) else null

        return IdleConfig(
            mode = mode,
            imageUrl = imageUrl,
            imageSize = size,
            imageSha256 = sha,
            mime = mime,
            own = own,
            brand = brand,
        )
    }

    private fun isHttpUrl(s: String): Boolean =
        s.startsWith("https://") || s.startsWith("http://")

    /** Hintergrund ist optional; unlesbare Folien und Folien ohne Text werden verworfen. */
    private fun parseBrand(e: JsonElement?): IdleBrand? {
        val obj = e as? JsonObject ?: return null

        val bgObj = obj["background"] as? JsonObject
        val bg = bgObj?.let { b ->
            fun str(key: String): String? =
                (b[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

            // The background exists only when its URL is http(s); other fields are optional and
            // normalized like item fields.
            str("url")?.takeIf { isHttpUrl(it) }?.let { u ->
                BrandAsset(
                    url = u,
                    size = str("size")?.toLongOrNull()?.takeIf { it > 0 },
                    sha256 = str("sha256")?.trim()?.lowercase()?.takeIf { it.length == 64 },
                    mime = str("mime"),
                )
            }
        }
        // Clamped to 3..600, so 1 becomes 3 and 900 becomes 600; a missing or non-numeric value
        // uses the default.
        val slideSec = ((obj["slide_seconds"] as? JsonPrimitive)?.contentOrNull)
            ?.toIntOrNull()?.coerceIn(MIN_SLIDE_SECONDS, MAX_SLIDE_SECONDS) ?: IdleBrand.DEFAULT_SLIDE_SECONDS
        val slidesArr = obj["slides"] as? JsonArray ?: JsonArray(emptyList())
        val slides = slidesArr.mapNotNull { el ->
            val slide = try {
                apiJson.decodeFromJsonElement(BrandSlide.serializer(), el)
            } catch (ex: Exception) {
                AppLog.w("Leerlauf-Folie übersprungen (unlesbar): ${ex.message?.take(120)}")
                return@mapNotNull null
            }
            // Blank slides are dropped without a log entry.
            if (slide.text.isBlank()) return@mapNotNull null
            slide.copy(
                text = slide.text.trim(),
                qrUrl = slide.qrUrl?.trim()?.takeIf { isHttpUrl(it) && it.length <= 1000 },
                qrCaption = slide.qrCaption?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        return IdleBrand(background = bg, slideSeconds = slideSec, slides = slides)
    }
}

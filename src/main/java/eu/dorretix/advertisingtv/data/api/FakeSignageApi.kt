package eu.dorretix.advertisingtv.data.api

import java.security.SecureRandom
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

/**
 * Lokale Dev-Implementierung von [SignageApi] ohne Backend. Statt das
 * Netz anzusprechen, liefert diese Klasse Fixture-Antworten.
 * - `register` vergibt zufällige id/key, gemerkt im InMemory-Store.
 * - `pairStatus` simuliert die Kopplung (nach [linkAfterPolls] Abfragen
 *   `linked` + zufälliger 64-stelliger Token).
 * - `checkUpdate` antwortet deterministisch mit `false`.
 * - `heartbeat` liefert jeden dritten Aufruf einen Live-Befehl,
 *   abwechselnd `resume_playlist` und `play_channel`.
 * - `getPlaylist` liefert ein gemischtes Test-Schedule mit allen
 *   Item-Typen (Video, Bild, YouTube, Web, unbekanntes `hologram`).
 */
class FakeSignageApi(
    /** Ab der wievielten Status-Abfrage das Gerät "freigegeben" ist. */
    private val linkAfterPolls: Int = 3,
    /** Simulierte Netzlatenz je Call. */
    private val latencyMs: Long = 300L,
) : SignageApi {
    /** Anzahl der bisherigen Heartbeats → treibt den 3er-Zyklus. */
    private var heartbeats = 0
    private val random = SecureRandom()
    private val devices = LinkedHashMap<String, String>()  // deviceId → deviceKey
    private val polls = LinkedHashMap<String, Int>()

    override suspend fun register(request: RegisterRequest): ApiResult<RegisterResponse> {
        delay(latencyMs)
        // Draws again until the id is unused. 32 symbols over 6 positions give 32^6 =
        // 1,073,741,824 possible ids.
        val deviceId = generateSequence { randomString(6, ID_ALPHABET) }
            .first { it !in devices }
        val deviceKey = randomString(64, KEY_ALPHABET)
        devices[deviceId] = deviceKey
        return ApiResult.Ok(RegisterResponse(deviceId, deviceKey, 10))
    }

    override suspend fun pairStatus(
        deviceId: String,
        deviceKey: String,
        servicePinSha256: String?,
    ): ApiResult<PairStatusResponse> {
        delay(latencyMs)
        val stored = devices[deviceId]
        if (stored == null) {
            // An unknown id is adopted with whatever key it brings, so the first key seen for an
            // id becomes binding.
            devices[deviceId] = deviceKey   // persistierte id, frischer Fake-Store
        } else if (stored != deviceKey) {
            return ApiResult.Error("unknown_device", "Unknown device", 404)
        }
        // The counter is kept per device and never reset. A rejected key returns before this point
        // and is not counted.
        val n = (polls[deviceId] ?: 0) + 1
        polls[deviceId] = n
        // The poll that reaches linkAfterPolls is the first linked one. With 3, polls 1 and 2 are
        // unlinked and poll 3 is linked. A value of 1 or less links on the first poll.
        return if (n < linkAfterPolls) {
            ApiResult.Ok(PairStatusResponse(linked = false, token = null, deviceName = null, customer = null, pollSeconds = 10))
        } else {
            ApiResult.Ok(
                PairStatusResponse(
                    linked = true,
                    token = randomString(64, KEY_ALPHABET),
                    deviceName = "Schaufenster links",
                    customer = "Musterladen GmbH",
                ),
            )
        }
    }

    override suspend fun checkUpdate(
        token: String?,
        request: CheckUpdateRequest,
    ): ApiResult<CheckUpdateResponse> {
        delay(latencyMs)
        return ApiResult.Ok(CheckUpdateResponse(update = false))
    }

    /** Der Fake zählt nur die gemeldeten Einträge als angenommen. */
    override suspend fun report(token: String, request: ReportRequest): ApiResult<ReportResponse> {
        delay(latencyMs)
        return ApiResult.Ok(ReportResponse(request.entries.size))
    }

    override suspend fun heartbeat(token: String, request: HeartbeatRequest): ApiResult<HeartbeatResponse> {
        delay(latencyMs)
        val nowIso = ZonedDateTime.now(ZoneId.of("Europe/Berlin"))
            .truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        // Post-increment makes the first heartbeat beat 0. Beats 3, 9, 15… carry play_channel (odd
        // cycle), beats 6, 12… carry resume_playlist, and beat 0 never carries a command.
        val beat = heartbeats++
        // Jeder dritte Heartbeat (ab dem dritten) trägt einen Live-Befehl,
        // abwechselnd `play_channel` (ungerader Zyklus) und
        // `resume_playlist`; Frames dazwischen leer. Der Zykluszähler
        // steckt in der Befehls-ID.
        val cmdSet = beat / 3
        // This flag holds for all three beats of a cycle, so the channel field is also sent on the
        // two empty frames after a play_channel command. For example, beats 3, 4 and 5 all report
        // it.
        val playChannel = (cmdSet % 2) == 1
        val commands: List<JsonElement> = if (beat % 3 == 0 && beat > 0) {
            listOf(
                apiJson.parseToJsonElement(
                    if (playChannel) {
                        """{"id":"live-$cmdSet","command":"play_channel","channel":$MOCK_CHANNEL}"""
                    } else {
                        """{"id":"live-$cmdSet","command":"resume_playlist"}"""
                    },
                ),
            )
        } else {
            emptyList()
        }
        return ApiResult.Ok(
            // Im play_channel-Zyklus meldet der Heartbeat den Mock-Kanal als aktiv.
            HeartbeatResponse(
                serverTime = nowIso, timezone = "Europe/Berlin",
                playlistVersion = "mock-3", pollSeconds = 20,
                orientation = "landscape",
                live = if (playChannel) {
                    apiJson.parseToJsonElement(MOCK_CHANNEL)
                } else null,
                commands = commands,
            ),
        )
    }

    override suspend fun getPlaylist(token: String, deviceId: String): ApiResult<PlaylistResponse> {
        delay(latencyMs)
        // Decodes the fixture again on each call, so callers always get a new object.
        return ApiResult.Ok(apiJson.decodeFromString(PlaylistResponse.serializer(), MOCK_PLAYLIST))
    }

    /**
     * Each character is an independent uniform pick from the alphabet. An empty alphabet makes
     * nextInt throw, and len 0 yields an empty string.
     */
    private fun randomString(len: Int, alphabet: String): String =
        String(CharArray(len) { alphabet[random.nextInt(alphabet.length)] })

    companion object {
        // There are 32 symbols, with no I, O, 0 or 1. This count sets the id space used by
        // register.
        const val ID_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val KEY_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        /**
         * Gemischtes Test-Schedule:
         * - "Ganztägig (Slots)": Montag–Sonntag, 00:00–00:00, 240-s-Slot-
         *   Timeline aus 6 Einträgen (0, 10, 18, 120, 128, 143).
         * - "Nacht (frei)": 20:00–08:00, `free`-Modus, 30-s-Loop,
         *   2 Einträge (0, 15).
         * - Fremdwerbung: ein Slot mit Item 31.
         */
        private const val MOCK_PLAYLIST = """{
  "playlist_version": "mock-3",
  "timezone": "Europe/Berlin",
  "orientation": "landscape",
  "idle": { "mode": "black" },
  "slot_seconds": 60,
  "items": [
    { "id": 17, "type": "video", "url": "https://test-videos.co.uk/vids/bigbuckbunny/mp4/h264/720/Big_Buck_Bunny_720_10s_2MB.mp4", "size": 1978137, "mime": "video/mp4", "mute": true, "fit": "contain" },
    { "id": 18, "type": "image", "url": "https://www.gstatic.com/webp/gallery/1.jpg", "mime": "image/jpeg", "fit": "cover" },
    { "id": 21, "type": "image", "url": "https://www.gstatic.com/webp/gallery/2.webp", "mime": "image/webp", "fit": "contain" },
    { "id": 22, "type": "image", "url": "https://www.gstatic.com/webp/gallery/gibt-es-nicht.jpg", "mime": "image/jpeg" },
    { "id": 19, "type": "youtube", "youtube_id": "aqz-KE-bpKQ", "mute": true },
    { "id": 20, "type": "web", "web_url": "https://www.example.com/", "reload_seconds": 300 },
    { "id": 31, "type": "image", "url": "https://www.gstatic.com/webp/gallery/3.jpg", "mime": "image/jpeg", "fit": "cover" },
    { "id": 99, "type": "hologram" }
  ],
  "schedules": [
    { "id": 3, "name": "Ganztägig (Slots)", "priority": 10, "days": [1,2,3,4,5,6,7], "start": "00:00", "end": "00:00",
      "valid_from": null, "valid_until": null, "mode": "slots", "length": 240,
      "timeline": [
        { "item": 17, "start": 0, "duration": 10 },
        { "item": 18, "start": 10, "duration": 8 },
        { "item": 22, "start": 18, "duration": 5 },
        { "item": 21, "start": 120, "duration": 8 },
        { "item": 19, "start": 128, "duration": 15 },
        { "item": 20, "start": 143, "duration": 10 }
      ] },
    { "id": 4, "name": "Nacht (frei)", "priority": 5, "days": [1,2,3,4,5,6,7], "start": "20:00", "end": "08:00",
      "mode": "free", "length": 30,
      "timeline": [ { "item": 18, "start": 0, "duration": 10 }, { "item": 21, "start": 15, "duration": 10 } ] }
  ],
  "foreign": { "enabled": true, "slots": [
    { "campaign": 2, "valid_from": null, "valid_until": null, "entries": [ { "item": 31, "start": 0, "duration": 8 } ] }
  ] }
}"""

        /** Mock-Kanal für `play_channel`-Befehle und die Heartbeat-Antwort. */
        private const val MOCK_CHANNEL = """{"channel_id":"9001","name":"Test-Sender (Mux)","logo_url":"https://www.gstatic.com/webp/gallery3/1.png","stream_url":"https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8?token=geheim"}"""
    }
}

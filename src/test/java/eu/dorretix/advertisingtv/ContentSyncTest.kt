package eu.dorretix.advertisingtv

import eu.dorretix.advertisingtv.content.ContentRepository
import eu.dorretix.advertisingtv.content.DownloadResult
import eu.dorretix.advertisingtv.content.HttpMediaDownloader
import eu.dorretix.advertisingtv.content.SyncState
import eu.dorretix.advertisingtv.data.store.DeviceIdentity
import eu.dorretix.advertisingtv.sync.ConnectionStatus
import eu.dorretix.advertisingtv.sync.SessionListener
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ContentSyncTest {
    private val image = ByteArray(3000) { it.toByte() }
    private val video = ByteArray(5000) { (it * 7).toByte() }
    @Volatile private var version = "v1"
    @Volatile private var imageAuth: String? = null

    @get:Rule val backend = Backend {
        on("get_playlist") { Backend.ok(playlist()) }
        file("/m/a.png") { imageAuth = it.getHeader("Authorization"); MockResponse().setBody(Buffer().write(image)) }
        file("/m/v.mp4") { MockResponse().setBody(Buffer().write(video)) }
        file("/m/bad.jpg") { MockResponse().setBody("not the announced bytes") }
    }

    private fun playlist(): String = """"playlist_version":"$version","items":[
        {"id":1,"type":"image","url":"${backend.url}/m/a.png","size":3000,"sha256":"${sha(image)}"},
        {"id":2,"type":"video","url":"${backend.url}/m/v.mp4","size":5000},
        {"id":3,"type":"image","url":"${backend.url}/m/bad.jpg","sha256":"${sha(image)}"},
        {"id":4,"type":"image","url":"ftp://x/y.png"},{"id":5,"type":"hologram"},
        {"id":6,"type":"youtube","youtube_id":"aqz-KE-bpKQ"}],
      "schedules":[{"id":1,"days":[1,2,3,4,5,6,7],"start":"00:00","end":"00:00","mode":"free","length":30,
        "timeline":[{"item":1,"start":0,"duration":10},{"item":4,"start":10,"duration":5},{"item":2,"start":10,"duration":10}]},
        {"id":2,"days":[8],"start":"08:00","end":"09:00","timeline":[]},
        {"id":3,"days":[1],"start":"25:00","end":"09:00","timeline":[]}]"""

    private val listener = object : SessionListener {
        override fun onUnpaired() {}
        override fun onConnectionStatus(status: ConnectionStatus) {}
    }

    private fun repository(dir: File, free: Long = 1L shl 40) = ContentRepository(
        backend.api(), HttpMediaDownloader(OkHttpClient(), "127.0.0.1"), dir, { free },
    )

    @Test
    fun syncValidatesDownloadsActivatesAndMirrorsThenReloadsAndClearsTheCache() = runTest {
        val dir = Files.createTempDirectory("content").toFile()
        val repo = repository(dir)
        backgroundScope.launch { repo.runSession(DeviceIdentity("AB12CD", "k"), "tok", listener) }
        awaitUntil { repo.active.value != null && repo.syncState.value == SyncState.Idle }
        val active = repo.active.value!!
        assertEquals(listOf(1, 2, 3, 6), active.playlist.items.map { it.id })
        assertEquals(listOf(1), active.playlist.schedules.map { it.id })
        assertEquals(listOf(1, 2), active.playlist.schedules[0].timeline.map { it.item })
        // The corrupt file (wrong sha256) was tried twice and left out; the others are on disk.
        assertEquals(setOf(1, 2), active.files.keys)
        assertTrue(active.files[1]!!.readBytes().contentEquals(image))
        // Media requests to the server's own host carry the token.
        assertEquals("Bearer tok", imageAuth)
        // The mirror brings the same content back at the next start.
        val restarted = repository(dir).apply { loadPersisted() }
        assertEquals(active, restarted.active.value)

        version = "v2"
        repo.reload()
        awaitUntil { repo.active.value?.playlist?.version == "v2" }
        assertEquals(2, backend.calls("get_playlist").size)
        repo.clearCache()
        awaitUntil { backend.calls("get_playlist").size == 3 && repo.syncState.value == SyncState.Idle }
        assertEquals(setOf(1, 2), repo.active.value!!.files.keys)
        assertFalse(repo.lowStorage.value)
        // A reported version that the fetch has already overtaken starts no endless refetch.
        version = "v4"
        repo.onServerPlaylistVersion("v3")
        awaitUntil { repo.active.value?.playlist?.version == "v4" }
        assertEquals(4, backend.calls("get_playlist").size)
    }

    @Test
    fun tooLittleSpaceSkipsTheDownloadAndReportsLowStorage() = runTest {
        val repo = repository(Files.createTempDirectory("content").toFile(), free = 100L * 1024 * 1024)
        backgroundScope.launch { repo.runSession(DeviceIdentity("AB12CD", "k"), "tok", listener) }
        awaitUntil { repo.active.value != null }
        assertTrue(repo.lowStorage.value)
        // Only the file without a known size was tried.
        assertEquals(emptySet<Int>(), repo.active.value!!.files.keys)
    }

    @Test
    fun downloaderResumesWithRangeAndIfRangeAndChecksSizeAndHash() = runTest {
        val parts = java.util.concurrent.CopyOnWriteArrayList<okhttp3.mockwebserver.RecordedRequest>()
        backend.file("/m/big.bin") { request ->
            parts += request
            if (parts.size == 1) {
                MockResponse().setBody(Buffer().write(video)).setHeader("ETag", "\"e1\"")
                    .throttleBody(1000, 1, java.util.concurrent.TimeUnit.SECONDS)
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            } else {
                val from = request.getHeader("Range")!!.removePrefix("bytes=").removeSuffix("-").toInt()
                MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-4999/5000")
                    .setBody(Buffer().write(video.copyOfRange(from, video.size)))
            }
        }
        val target = File(Files.createTempDirectory("dl").toFile(), "big.bin")
        val downloader = HttpMediaDownloader(OkHttpClient(), null)
        val url = "${backend.url}/m/big.bin"
        val first = downloader.download(url, target, 5000, sha(video), null) { _, _ -> }
        assertTrue(first is DownloadResult.Retry)
        val second = downloader.download(url, target, 5000, sha(video), null) { _, _ -> }
        assertEquals(DownloadResult.Ok, second)
        assertTrue(target.readBytes().contentEquals(video))
        assertEquals("\"e1\"", parts[1].getHeader("If-Range"))
        assertTrue(parts[1].getHeader("Range")!!.matches(Regex("bytes=[1-9][0-9]*-")))
        // Longer than announced is corrupt, a wrong hash too, a missing file is NotFound.
        assertTrue(downloader.download("${backend.url}/m/v.mp4", File(target.parent, "s"), 10, null, null) { _, _ -> } is DownloadResult.Corrupt)
        assertTrue(downloader.download("${backend.url}/m/a.png", File(target.parent, "h"), null, sha(video), null) { _, _ -> } is DownloadResult.Corrupt)
        assertEquals(DownloadResult.NotFound, downloader.download("${backend.url}/m/none", File(target.parent, "n"), null, null, null) { _, _ -> })
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

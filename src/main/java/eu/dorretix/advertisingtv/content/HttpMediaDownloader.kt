/*
 * Downloads a media file over HTTP into a sibling ".part" file and resumes from that file's length
 * only when a saved ".etag" value can back an If-Range request. download builds the request, maps
 * the status code to either a DownloadResult or a fresh or appending write, and streams the body
 * while reporting progress. It then hands the part file to verifyAndCommit, which checks length,
 * emptiness and SHA-256 before renaming it onto the target. The part and etag files are the state
 * that carries over between calls, and both are deleted once their content can no longer be
 * trusted.
 */
package eu.dorretix.advertisingtv.content

import eu.dorretix.advertisingtv.core.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lädt Mediendateien per HTTP in eine `.part`-Datei, setzt abgebrochene Downloads per
 * Range/If-Range fort und prüft Größe und SHA-256, bevor die Datei ans Ziel umbenannt wird.
 */
class HttpMediaDownloader(
    private val client: OkHttpClient,
    private val authHost: String?,
) : MediaDownloader {

    override suspend fun download(
        url: String,
        target: File,
        expectedSize: Long?,
        sha256: String?,
        token: String?,
        onProgress: (doneBytes: Long, totalBytes: Long?) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        val httpUrl = url.toHttpUrlOrNull() ?: return@withContext DownloadResult.Corrupt("url ungültig")
        val part = File(target.path + ".part")
        val etagFile = File(target.path + ".etag")
        target.parentFile?.mkdirs()

        var resumeFrom = if (part.exists()) part.length() else 0L
        // A part longer than the expected size cannot be a prefix of the file: with expectedSize
        // 1000 and a 1200-byte part, the part is dropped and the download restarts at 0.
        if (expectedSize != null && resumeFrom > expectedSize) {
            part.delete(); resumeFrom = 0
        }
        val knownEtag = if (etagFile.exists()) etagFile.readText().trim().takeIf { it.isNotEmpty() } else null
        // Teil-Datei ohne gespeicherten ETag: nicht fortsetzen (If-Range-Garantie fehlt).
        if (resumeFrom > 0 && knownEtag == null) { part.delete(); resumeFrom = 0 }

        val request = Request.Builder()
            .url(httpUrl)
            .apply {
                // The bearer token is sent only to the configured host, compared
                // case-insensitively, so redirect-free requests to other hosts carry no
                // credentials.
                if (token != null && authHost != null && httpUrl.host.equals(authHost, ignoreCase = true)) {
                    header("Authorization", "Bearer $token")
                }
                if (resumeFrom > 0) {
                    header("Range", "bytes=$resumeFrom-")
                    // knownEtag cannot be null here because the check above resets resumeFrom to 0
                    // whenever no ETag was stored.
                    header("If-Range", knownEtag!!)
                }
            }
            .build()

        val call = client.newCall(request)
        // Cancelling the calling coroutine's job cancels the blocking OkHttp call, which makes
        // execute or the body read throw; the handler is removed in finally.
        val sub = kotlin.coroutines.coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { response ->
                var appendToPart = false
                when (response.code) {
                    // A full 200 body replaces the part, because resumeFrom 0 makes the stream
                    // below open without append.
                    200 -> { resumeFrom = 0 }   // If-Range verfallen oder Server ignoriert Range
                    206 -> {
                        // Range-Antwort MUSS passen — sonst verfügbaren Part-Bestand wegwerfen.
                        val cr = response.header("Content-Range").orEmpty()
                        // With resumeFrom 4096, "bytes 4096-9999/10000" passes, while "bytes
                        // 0-9999/10000" would misalign the appended data.
                        if (!cr.startsWith("bytes $resumeFrom-")) {
                            part.delete(); etagFile.delete()
                            return@withContext DownloadResult.Retry("Content-Range passt nicht: $cr")
                        }
                        appendToPart = true
                    }
                    416 -> {
                        // Liegt der Bestand vor, ist er laut Länge schon komplett → prüfen
                        if (expectedSize != null && resumeFrom == expectedSize) {
                            // The part already has the expected length, so nothing remains to
                            // fetch and it goes straight to verification.
                            return@withContext verifyAndCommit(part, etagFile, target, expectedSize, sha256)
                        }
                        // sonst Bestand failsafe wegwerfen und neu beginnen
                        part.delete(); etagFile.delete()
                        return@withContext DownloadResult.Retry("416")
                    }
                    404, 410 -> return@withContext DownloadResult.NotFound
                    in 400..499 -> return@withContext if (response.code == 401 || response.code == 408 || response.code == 429)
                        DownloadResult.Retry("HTTP ${response.code}")
                    else DownloadResult.Rejected(response.code)
                    else -> return@withContext DownloadResult.Retry("HTTP ${response.code}")
                }
                if (!appendToPart) resumeFrom = 0
                // A new ETag is saved so an interrupted transfer can resume later; without one,
                // the etag file is removed and the next call discards the part.
                response.header("ETag")?.let { etagFile.writeText(it) } ?: etagFile.delete()

                val body = response.body ?: return@withContext DownloadResult.Retry("leere Antwort")
                var done = resumeFrom
                // Without expectedSize, the total is the remaining Content-Length plus the bytes
                // already held: 5904 + 4096 = 10000. An unknown length of -1 gives null.
                val total = expectedSize ?: body.contentLength().takeIf { it > 0 }?.let { it + resumeFrom }
                FileOutputStream(part, appendToPart).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        var lastReport = 0L
                        while (true) {
                            // The CancellationException thrown here is not an IOException, so it
                            // passes the catch below and propagates.
                            ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Überlänge = Auslieferungsfehler, nie als reparierbar verschleifen
                            if (expectedSize != null && done > expectedSize) {
                                // The stream is closed before the part is deleted, so no open
                                // handle remains on the deleted file.
                                out.close(); part.delete(); etagFile.delete()
                                return@withContext DownloadResult.Corrupt("größer als size")
                            }
                            // Progress is reported at most once per 256 KiB, and the final call
                            // after the loop covers the remainder.
                            if (done - lastReport >= 256 * 1024) {
                                lastReport = done
                                onProgress(done, total)
                            }
                        }
                    }
                }
                onProgress(done, total)
                return@withContext verifyAndCommit(part, etagFile, target, expectedSize, sha256)
            }
        } catch (e: IOException) {
            // Running out of disk space is recognised only from the exception message text.
            val msg = e.message.orEmpty()
            // Kein Speicherplatz mehr: eigenes Ergebnis statt Retry
            if (msg.contains("ENOSPC") || msg.contains("No space left", true)) DownloadResult.NoSpace
            else DownloadResult.Retry("${e.javaClass.simpleName}: $msg")
        } finally {
            sub?.dispose()
        }
    }

    private fun verifyAndCommit(part: File, etagFile: File, target: File, size: Long?, sha256: String?): DownloadResult {
        // A short part keeps its part and etag files, so the next call can resume from there; only
        // overlength is treated as corrupt.
        if (size != null && part.length() < size) return DownloadResult.Retry("unvollständig ${part.length()}/$size")
        if (size != null && part.length() != size) {
            part.delete(); etagFile.delete()
            return DownloadResult.Corrupt("size ${part.length()} != $size")
        }
        // An empty file is rejected even when no size was expected.
        if (part.length() == 0L) { part.delete(); etagFile.delete(); return DownloadResult.Corrupt("leere Datei") }
        if (sha256 != null && !sha256Of(part).equals(sha256, ignoreCase = true)) {
            part.delete(); etagFile.delete()
            return DownloadResult.Corrupt("sha256 falsch")
        }
        // The target is removed first because File.renameTo onto an existing file is
        // platform-dependent.
        target.delete()
        if (!part.renameTo(target)) {
            AppLog.e("Umbenennen fehlgeschlagen: ${part.name}")
            // The part and etag files are kept; the next call's Range request then gets 416 and,
            // when expectedSize is known, re-verifies the part.
            return DownloadResult.Retry("rename")
        }
        etagFile.delete()
        return DownloadResult.Ok
    }

    companion object {
        fun sha256Of(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n)
                }
            }
            // This yields 64 lowercase hex characters, and the comparison in verifyAndCommit
            // ignores case.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

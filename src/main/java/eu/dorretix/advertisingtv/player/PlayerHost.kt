/*
 * Shows the playback controller's current step full-screen in Compose: a single long-lived
 * ExoPlayer for video files, an image overlay, a fresh web or YouTube view per step, and idle
 * screens. A LaunchedEffect keyed by the step's seq starts the matching output, runs that step's
 * timers and reports shown and finished back to the controller. The composition below creates the
 * views and hands their instances to the effect through mutable state. The ExoPlayer listener is
 * registered once, so it reads the latest step through rememberUpdatedState rather than a captured
 * value.
 */
package eu.dorretix.advertisingtv.player

import android.net.Uri
import android.view.View
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import eu.dorretix.advertisingtv.content.IdleBrand
import eu.dorretix.advertisingtv.content.MediaItem
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.ui.BrandIdleView
import eu.dorretix.advertisingtv.ui.LocalOrientation
import eu.dorretix.advertisingtv.ui.burnInOffset
import eu.dorretix.advertisingtv.ui.createPlayerView
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Kürzestes Nachladeintervall einer Webseite in Sekunden; kürzere Werte laden nicht nach. */
private const val MIN_RELOAD_SECONDS = 10

/** Startet ein YouTube-Video nicht binnen dieser Zeit, wird es übersprungen. */
private const val YOUTUBE_START_TIMEOUT_MS = 20_000L

/** Sicherheitsgrenze für Webseiten, deren „geladen"-Rückmeldung ausbleibt. */
private const val WEB_SHOW_TIMEOUT_MS = 15_000L

/**
 * Spielt die [PlaybackController]-Timeline ab: ein persistenter [ExoPlayer] für Videos,
 * Bild-Overlay für Grafiken, eigene Views für YouTube und Webseiten, Leerlauf-Bild.
 *
 * Eine defekte Quelle endet mit [PlaybackController.finished]; [onError] meldet sie nur.
 */
@Composable
fun PlayerHost(
    controller: PlaybackController,
    idleImage: File? = null,
    /** Ohne Idle-Branding: Standby-Bild statt Markenbild. */
    brand: IdleBrand? = null,
    brandImage: File? = null,
    /** Meldet ein Abspiel-Problem zur Protokollierung. */
    onError: (String) -> Unit = {},
) {
    val step by controller.step.collectAsState()
    // The player listener outlives individual steps, so it reads this updated value; a captured
    // step would attribute end and error events to an earlier step.
    val current by rememberUpdatedState(step)
    val context = LocalContext.current
    // Set by the AndroidView factories below and cleared in their onRelease; the step effect
    // suspends until the matching view is non-null, because it may not exist yet when the effect
    // starts.
    var ytView by remember { mutableStateOf<YouTubeView?>(null) }
    var webView by remember { mutableStateOf<WebPageView?>(null) }
    // Per web step: ensures shown is reported at most once, whether by the load callback or the
    // timeout, and removes the black cover drawn over the page.
    var webLoaded by remember { mutableStateOf(false) }

    // Created once and reused for every video step; only released when PlayerHost leaves the
    // composition.
    val exo = remember {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
        }
    }
    // Keeps the last image step even after the step moves on, so the Crossfade has a target while
    // imageVisible still holds the overlay up.
    var imageStep by remember { mutableStateOf<PlayStep?>(null) }
    var imageVisible by remember { mutableStateOf(false) }

    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val s = current ?: return
                // Only video steps end on STATE_ENDED; for other step types the player is stopped.
                if (state == Player.STATE_ENDED && s.isVideo) {
                    controller.finished(s)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val s = current ?: return
                AppLog.w("Video ${s.item?.id}: ${error.errorCodeName} ${error.message.orEmpty()}")
                // Errors are logged for any step, but only a video step is finished as failed.
                if (s.isVideo) controller.finished(s, failed = true)
            }

            /** Erstes Videobild gerendert: Bild-Overlay ausblenden und als gezeigt melden. */
            override fun onRenderedFirstFrame() {
                val s = current ?: return
                if (s.isVideo) {
                    // The overlay of a preceding image stays up until this first frame, so the
                    // image hands over straight to video without black in between.
                    imageVisible = false
                    controller.shown(s)
                }
            }
        }
        exo.addListener(listener)
        onDispose {
            exo.removeListener(listener)
            // The PlayerView's onRelease only detaches the player; this is where it is actually
            // freed.
            exo.release()
        }
    }

    // Jeder Schritt (step.seq) bekommt seinen eigenen Coroutine-Scope; beim Wechsel enden dessen Timer.
    LaunchedEffect(step?.seq) {
        // No step: stop video and hide the overlay without calling finished, since there is
        // nothing to end.
        val s = step ?: run {
            exo.stop()
            imageVisible = false
            return@LaunchedEffect
        }
        when {
            s.isWeb -> {
                imageVisible = false
                exo.stop()
                webLoaded = false
                // Suspends until the WebPageView created for this step has stored itself in
                // webView.
                val view = snapshotFlow { webView }.filterNotNull().first()
                view.listener = object : WebPageView.Listener {
                    override fun onLoaded() {
                        // Seite geladen → einmalig als gezeigt melden
                        if (!webLoaded) controller.shown(s)
                        webLoaded = true
                    }
                    override fun onFailed(reason: String) {
                        AppLog.w("Webseite ${s.item?.id}: $reason")
                        onError(reason)
                        controller.finished(s, failed = true)
                    }
                }
                // A missing item loads an empty URL.
                view.loadUrl(s.item?.webUrl.orEmpty())
                // If no load callback arrives within 15 s, the page is reported as shown anyway
                // and the black cover below is removed.
                launch { delay(WEB_SHOW_TIMEOUT_MS); if (!webLoaded) controller.shown(s); webLoaded = true }
                // Example: 30 reloads the page every 30 000 ms; 5, 0 or a missing item gives no
                // reload. The loop ends when this step's scope is cancelled.
                val reload = s.item?.reloadSeconds ?: 0
                if (reload >= MIN_RELOAD_SECONDS) {
                    launch { while (true) { delay(reload * 1000L); view.reload() } }
                }
            }
            s.isYouTube -> {
                imageVisible = false
                exo.stop()
                // Local to this step, shared by the playing callback and the start timeout below.
                var started = false
                val view = snapshotFlow { ytView }.filterNotNull().first()
                view.listener = object : YouTubeView.Listener {
                    override fun onPlaying() {
                        if (!started) controller.shown(s)
                        started = true
                    }
                    override fun onEnded() { controller.finished(s) }
                    override fun onError(code: Int) {
                        onError.invoke("youtube_error: $code (${s.item?.youtubeId})")
                        controller.finished(s, failed = true)
                    }
                }
                // The offset is cut to whole seconds (61 500 ms gives 61). Sound plays only when
                // mute is explicitly false; a missing item or null mute plays muted.
                view.play(s.item?.youtubeId.orEmpty(), (s.startOffsetMs / 1000).toInt(), s.item?.mute != false)
                // Fails the step if onPlaying has not arrived after 20 s; the timer is cancelled
                // with the step scope.
                launch {
                    delay(YOUTUBE_START_TIMEOUT_MS)
                    if (!started) {
                        AppLog.w("YouTube ${s.item?.youtubeId} startet nicht – übersprungen")
                        onError("youtube_timeout (${s.item?.youtubeId})")
                        controller.finished(s, failed = true)
                    }
                }
            }
            s.isVideo -> {
                // Same mute rule as YouTube: only mute == false gives full volume.
                exo.volume = if (s.item?.mute == false) 1f else 0f
                // Starts at startOffsetMs; shown is reported later, from onRenderedFirstFrame.
                exo.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.fromFile(s.file)), s.startOffsetMs)
                exo.prepare(); exo.play()
            }
            s.isImage -> {
                // Shown is reported immediately, before decoding; an unreadable file reports
                // failure later via the overlay's onError.
                imageStep = s; imageVisible = true; controller.shown(s); exo.stop()
            }
            else -> { imageVisible = false; exo.stop() }
        }
        // Runs for every step type, so durationMs caps how long any step stays; a new seq cancels
        // this wait together with the timers launched above.
        delay(s.durationMs)
        controller.finished(s)
    }

    // Gedrehte Ausgabe: der PlayerView wird passend zur Ausrichtung erzeugt
    val rotated = LocalOrientation.current.isRotated

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Persistenter Video-Player; wird bei geänderter Ausrichtung neu erzeugt.
        key(rotated) {
            AndroidView(
                factory = { ctx ->
                    createPlayerView(ctx, rotated).apply {
                        // Together with the settings below, the view only displays frames and
                        // never takes focus or input.
                        useController = false
                        // Keine Steuerung, kein Fokus, keine Klicks
                        setControllerAutoShow(false)
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = false
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        setArtworkDisplayMode(PlayerView.ARTWORK_DISPLAY_MODE_OFF)
                        // Untertitel ausblenden
                        subtitleView?.visibility = View.GONE
                        // Attaches the shared player; the same ExoPlayer is reattached whenever
                        // the view is recreated.
                        player = exo
                        // Letztes Bild bleibt bei einem Player-Reset stehen
                        setKeepContentOnPlayerReset(true)
                        // Shutter and background black so gaps before the first frame match the
                        // surrounding box.
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        setBackgroundColor(android.graphics.Color.BLACK)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.player = null },
                update = { pv ->
                    val s = step
                    if (s?.isVideo == true) {
                        // Resize mode changes only for video steps: FIT_COVER zooms to fill the
                        // screen, anything else letterboxes.
                        pv.resizeMode = if (s.item?.fit == MediaItem.FIT_COVER) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                })
        }

        // Webseite; beim Entfernen wird die View freigegeben
        step?.takeIf { it.isWeb }?.let { webStep ->
            key(webStep.seq) {
                // Keyed by seq, so every web step gets a new WebPageView. onRelease clears webView
                // only if it still points at this instance, which keeps a newer view's reference.
                AndroidView({ WebPageView(it).also { v -> webView = v } }, Modifier.fillMaxSize(),
                    onRelease = { if (webView === it) webView = null; it.release() })
            }
            // Solange die Seite noch lädt, deckt die schwarze Unterlage sie ab
            if (!webLoaded) Box(Modifier.fillMaxSize().background(Color.Black))
        }

        // YouTube-Hosting; beim Entfernen wird die View freigegeben
        step?.takeIf { it.isYouTube }?.let { ytStep ->
            key(ytStep.seq) {
                // Same pattern as the web view: one YouTubeView per seq, reference cleared only
                // when it is still this instance.
                AndroidView({ YouTubeView(it).also { v -> ytView = v } }, Modifier.fillMaxSize(),
                    onRelease = { if (ytView === it) ytView = null; it.release() })
            }
        }

        // Bild-Overlay (auch über dem Video sichtbar, da es nach dem Player gezeichnet wird)
        if (imageVisible) Crossfade(targetState = imageStep, label = "image", animationSpec = tween(600)) { s ->
            if (s != null) AsyncImage(model = s.file, contentDescription = null,
                modifier = Modifier.fillMaxSize().background(Color.Black),
                // Unlesbare Datei ⇒ als fehlgeschlagen melden
                onError = {
                    AppLog.w("Bild ${s.item?.id} nicht lesbar: ${it.result.throwable.message}")
                    controller.finished(s, failed = true)
                },
                contentScale = if (s.item?.fit == MediaItem.FIT_COVER) ContentScale.Crop else ContentScale.Fit)
        }

        // Leerlauf: Markenbild oder Standby-Bild
        if (step?.isIdle == true && brand != null) {
            // Idle with idle branding: the brand view gets both images.
            BrandIdleView(brand, idleImage, brandImage)
        } else if (step?.isIdle == true) {
            // Idle without branding: black screen with the standby image centred.
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                idleImage?.let {
                    // The image is drawn at 45% of the screen and shifted by the x/y offset that
                    // burnInOffset returns.
                    val off = burnInOffset()
                    AsyncImage(model = it, contentDescription = null,
                        modifier = Modifier.fillMaxSize(0.45f).offset(off.x, off.y), contentScale = ContentScale.Fit)
                }
            }
        }
    }
}

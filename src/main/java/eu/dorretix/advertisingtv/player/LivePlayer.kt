package eu.dorretix.advertisingtv.player

import android.os.Build
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import eu.dorretix.advertisingtv.R
import eu.dorretix.advertisingtv.core.AppConfig
import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.sync.LiveChannel
import eu.dorretix.advertisingtv.sync.LiveTv
import eu.dorretix.advertisingtv.ui.KioskColors
import eu.dorretix.advertisingtv.ui.LocalOrientation
import eu.dorretix.advertisingtv.ui.burnInOffset
import eu.dorretix.advertisingtv.ui.createPlayerView
import kotlinx.coroutines.delay

private const val RETRY_MS = 10_000L

/**
 * A live stream, played full-screen. [onShowing] receives the channel id once
 * the first frame is rendered, and null while the card covers the video or
 * when the player goes away.
 *
 * When the channel changes, the player (and the in-flight retry) restarts
 * immediately. After an error the card stays up with a quiet note and the
 * stream is retried every [RETRY_MS].
 */
@Composable
fun LivePlayer(
    channel: LiveChannel,
    onShowing: (channelId: String?) -> Unit,
    onError: (reason: String) -> Unit,
) {
    val context = LocalContext.current
    // The listener and effects outlive a single composition, so they read the channel through this
    // holder to see the current one, not the one captured when they started.
    val latestChannel = rememberUpdatedState(channel)
    var showing by remember { mutableStateOf(false) }
    var errored by remember { mutableStateOf(false) }
    // Bumping this restarts the loading effect, so the same URL is loaded
    // again after an error.
    var loadAttempt by remember { mutableIntStateOf(0) }

    // One player for the whole lifetime of this composable. Channel changes and retries reuse it,
    // and only onDispose releases it.
    val player = remember {
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("iM-ADVERTISING-TV/${AppConfig.appVersion} (Android ${Build.VERSION.RELEASE})")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, upstream)))
            .build()
            .apply {
                playWhenReady = true
                volume = 1f
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }
    }

    // Keyed on a player that never changes, so the listener is attached once. On dispose, removal
    // comes before release, and the null report comes last.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                showing = true
                errored = false
                onShowing(latestChannel.value.channelId)
            }

            override fun onPlaybackStateChanged(state: Int) {
                // A live stream should not end. Ending counts as an error, so the card comes back
                // and the retry effect starts.
                if (state == Player.STATE_ENDED) {
                    errored = true
                    onError("live_stream_ended")
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val cause = describe(error)
                AppLog.w("Live-TV ${latestChannel.value.channelId}: ${error.errorCodeName}$cause")
                errored = true
                // The reason is capped at 255 characters, with the cause detail counted inside the
                // cap.
                onError("live_stream_error: ${error.errorCodeName}$cause".take(255))
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
            onShowing(null)
        }
    }

    // Restart immediately on channel switch – even mid-retry-delay, even with
    // the same URL. The artwork has to cover the switch.
    LaunchedEffect(channel.channelId) {
        // This effect is keyed only on the channel, so retries don't reset these flags. The card
        // stays up with its note until a frame actually renders.
        showing = false
        errored = false
        onShowing(null)
    }

    // (Re)load: on first composition, on channel change, and on retry.
    LaunchedEffect(channel.channelId, loadAttempt) {
        val url = latestChannel.value.streamUrl
        val id = latestChannel.value.channelId
        AppLog.i("Live-TV: Sender ${id} ${latestChannel.value.name.orEmpty()} (${LiveTv.hostForLog(url)})")
        LiveTv.checkUrl(url)?.let { reason ->
            // Refused URL: show the card and report the reason.
            AppLog.w("Live-TV: $reason")
            errored = true
            onError(reason)
            // Stopping keeps the previous channel's stream from playing on under the card.
            player.stop()
            return@LaunchedEffect
        }
        showing = false
        val item = MediaItem.Builder().setUri(url)
        // Hint the HLS type only for explicit playlist URLs.
        if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        player.setMediaItem(item.build())
        player.prepare()
        player.play()
    }

    // Quiet retry rhythm after an error.
    LaunchedEffect(errored, channel.channelId, loadAttempt) {
        // A channel change or cleared error cancels a pending delay, so a stale retry never bumps
        // loadAttempt for a new channel. Each retry restarts the delay while the error stands.
        if (!errored) return@LaunchedEffect
        onShowing(null)
        delay(RETRY_MS)
        loadAttempt++
    }

    val rotated = LocalOrientation.current.isRotated
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // createPlayerView takes the rotation at construction, so a rotation change rebuilds the
        // view. onRelease detaches the player from the old view so the same player can attach to
        // the new one.
        key(rotated) {
            AndroidView(
                factory = { ctx ->
                    createPlayerView(ctx, rotated).apply {
                        useController = false
                        setControllerAutoShow(false)
                        // The view takes no focus or clicks, so input never reaches it.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = false
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                        setArtworkDisplayMode(PlayerView.ARTWORK_DISPLAY_MODE_OFF)
                        // Embedded captions are never shown.
                        subtitleView?.visibility = View.GONE
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        setBackgroundColor(android.graphics.Color.BLACK)
                        setPlayer(player)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.player = null },
            )
        }
        // Before the first frame and after an error a quiet card takes the
        // place of the video; the note only shows on errors.
        if (!showing || errored) {
            ChannelCard(channel = channel, failed = errored)
        }
    }
}

@Composable
private fun ChannelCard(channel: LiveChannel, failed: Boolean) {
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // All sizes scale with the shorter side. For 960×540 dp, unit is 540 dp, the logo is 162
        // dp, the gap is 21.6 dp and the name is 27 dp converted to sp.
        val unit = minOf(maxWidth, maxHeight)
        val burnIn = burnInOffset()
        // Burn-in offset on the whole column, so logo and text move together.
        Column(Modifier.offset(burnIn.x, burnIn.y), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            channel.logoUrl?.let { logo ->
                AsyncImage(
                    logo,
                    contentDescription = null,
                    modifier = Modifier.size(unit * 0.30f),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(unit * 0.04f))
            }
            Text(
                text = channel.name ?: channel.channelId,
                color = Color.White,
                fontSize = with(LocalDensity.current) { (unit * 0.05f).toSp() },
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            if (failed) {
                Spacer(Modifier.height(unit * 0.03f))
                Text(
                    text = stringResource(R.string.live_unavailable),
                    color = KioskColors.warning,
                    fontSize = with(LocalDensity.current) { (unit * 0.03f).toSp() },
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** The actionable failure detail: what is misconfigured, minus any secret parts. */
private fun describe(error: PlaybackException): String {
    // The cause chain is walked from the error itself, and the first match wins. Both specific
    // exceptions subclass HttpDataSourceException, so they must be checked before it.
    generateSequence<Throwable>(error) { it.cause }.forEach { cause ->
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            val uri = cause.dataSpec.uri
            // Only scheme and host are kept. Path and query are left out of logs and reports.
            return " (HTTP ${cause.responseCode}, ${uri.scheme}://${uri.host})"
        }
        if (cause is HttpDataSource.CleartextNotPermittedException) {
            // The blocked host is named in a message further down the cause
            // chain — extract it instead of naming a class.
            val cleartextHost = generateSequence<Throwable>(cause) { it.cause }
                .mapNotNull { CLEARTEXT_HOST.find(it.message.orEmpty())?.groupValues?.get(1) }
                .firstOrNull()
            // Falls back to the request host when no message in the chain names one.
            return " (cleartext_blocked: ${cleartextHost ?: cause.dataSpec.uri.host})"
        }
        if (cause is HttpDataSource.HttpDataSourceException) {
            val uri = cause.dataSpec.uri
            return " (${uri.scheme}://${uri.host})"
        }
    }
    // With no HTTP cause, the reason ends right after errorCodeName.
    return ""
}

/**
 * For "Cleartext HTTP traffic to example.com not permitted", this captures "example.com" (stopping
 * at whitespace or a slash).
 */
private val CLEARTEXT_HOST =
    Regex("""traffic to ([^\s/]+) not permitted""")

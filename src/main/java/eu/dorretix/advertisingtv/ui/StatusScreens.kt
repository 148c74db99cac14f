/*
 * Composable status screens for starting, registering, content sync, app update and a disabled
 * device. Each of the first four turns its input state into a WaitStatus and hands it to
 * BrandedWaitScreen with the same first argument. Sync and update downloads share one progress
 * rule: a known positive byte total gives a percentage and a bar fraction, otherwise only whole
 * megabytes are shown. DisabledScreen instead draws one dimmed line sized from the shorter screen
 * side.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import eu.dorretix.advertisingtv.R
import eu.dorretix.advertisingtv.content.ActiveContent
import eu.dorretix.advertisingtv.content.SyncState
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.domain.Problem
import eu.dorretix.advertisingtv.update.UpdateState

@Composable
fun StartingScreen() {
    BrandedWaitScreen("https://www.vendor.example", WaitStatus(stringResource(R.string.starting)))
}

@Composable
fun RegisteringScreen(problem: Problem?) {
    // The warning line appears only when a problem is passed; null leaves it out.
    BrandedWaitScreen(
        "https://www.vendor.example",
        WaitStatus(
            text = stringResource(R.string.registering),
            warning = problem?.let { problemText(it) },
        ),
    )
}

@Composable
fun PairedScreen(paired: AppState.Paired, state: SyncState, content: ActiveContent?) {
    val (message, progress) = when (state) {
        is SyncState.Downloading -> {
            // A null or zero total counts as unknown, which avoids dividing by zero; for example,
            // 5,500,000 bytes done with no total shows "5 MB", since integer division truncates.
            val total = state.bytesTotal?.takeIf { it > 0L }
            val base = stringResource(
                R.string.content_downloading, state.index, state.count,
            )
            if (total != null) {
                // For example, 3,000,000 of 12,000,000 bytes gives p = 0.25 and "25 %"; coerceIn
                // caps the bar at 1 if bytesDone overruns the total.
                val p = (state.bytesDone.toFloat() / total).coerceIn(0f, 1f)
                "$base – ${(p * 100).toInt()} %" to p
            } else {
                "$base – ${state.bytesDone / (1024 * 1024)} MB" to null
            }
        }
        is SyncState.Waiting -> stringResource(R.string.sync_retry) to null
        SyncState.Fetching -> stringResource(R.string.wait_fetching) to null
        // When idle, loaded content shows its file count and playlist version; without content the
        // fetching text stays.
        SyncState.Idle -> (
            if (content != null) {
                stringResource(R.string.content_ready, content.files.size, content.playlist.version)
            } else {
                stringResource(R.string.wait_fetching)
            }
        ) to null
    }
    // The offline warning appears whenever paired.online is false; detail joins whichever of
    // customer and device name are non-null with " · ", and is dropped when both are null.
    BrandedWaitScreen(
        "https://www.vendor.example",
        WaitStatus(
            text = message,
            progress = progress,
            warning = if (paired.online) null else stringResource(R.string.problem_no_network),
            detail = listOfNotNull(paired.customer, paired.deviceName)
                .joinToString(" · ").takeIf { it.isNotEmpty() },
        ),
    )
}

@Composable
fun UpdateScreen(state: UpdateState) {
    val status = when (state) {
        is UpdateState.Downloading -> {
            val total = state.bytesTotal?.takeIf { it > 0L }
            val base = stringResource(R.string.update_downloading, state.versionName)
            if (total != null) {
                val p = (state.bytesDone.toFloat() / total).coerceIn(0f, 1f)
                WaitStatus(text = "$base – ${(p * 100).toInt()} %", progress = p)
            } else {
                WaitStatus(text = "$base – ${state.bytesDone / (1024 * 1024)} MB")
            }
        }
        is UpdateState.Installing ->
            WaitStatus(text = stringResource(R.string.update_installing, state.versionName))
        else -> WaitStatus(text = stringResource(R.string.starting))
    }
    BrandedWaitScreen("https://www.vendor.example", status)
}

@Composable
fun DisabledScreen(deviceId: String) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Using the shorter side keeps text proportional in either orientation; at font scale 1, a
        // 1080 dp unit gives about 23.8 sp.
        val unit = minOf(maxWidth, maxHeight)
        val smallSp = with(LocalDensity.current) { (unit * 0.022f).toSp() }
        val burnIn = burnInOffset()
        Text(
            text = stringResource(R.string.device_disabled) + " · " + deviceId,
            color = KioskColors.textMuted.copy(alpha = 0.6f),
            fontSize = smallSp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(unit * 0.04f)
                .offset(burnIn.x, burnIn.y),
        )
    }
}

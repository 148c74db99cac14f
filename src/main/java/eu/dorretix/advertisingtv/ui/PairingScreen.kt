package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import eu.dorretix.advertisingtv.R
import eu.dorretix.advertisingtv.core.AppConfig
import eu.dorretix.advertisingtv.domain.Problem
import kotlinx.coroutines.delay

/**
 * Stav onboardingu: „párování čeká".
 *
 * Zobrazí odkaz pro spárování ([AppConfig.pairingUrl]), ID zařízení [deviceId] a nápovědu,
 * vše v rámci [BrandedWaitScreen].
 *
 * [problem] volitelně připojí k hlavnímu textu řádku popisující, co právě brání v
 * pokračování dál (síť, server, odmítnutá identita…).
 */
@Composable
fun PairingScreen(deviceId: String, problem: Problem?) {
    val onboardingUrl = AppConfig.pairingUrl(deviceId)
    val waiting = stringResource(R.string.pairing_waiting)

    // With no problem the status message is null, and only the waiting text is passed.
    BrandedWaitScreen(
        qrContent = onboardingUrl,
        status = WaitStatus(text = waiting, warning = problem?.let { problemText(it) }),
    ) { sizes ->
        Spacer(Modifier.height(sizes.u * 0.045f))

        Text(
            text = stringResource(R.string.pairing_device_id_label).uppercase(),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = sizes.label,
            letterSpacing = 0.3.em,
        )
        // maxLines = 1 keeps the ID on one line; a longer ID is cut off instead of wrapping.
        Text(
            text = deviceId,
            color = Color.White,
            fontSize = sizes.id,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.15.em,
            maxLines = 1,
        )

        Text(
            text = stringResource(R.string.pairing_hint),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = sizes.small,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = sizes.maxTextWidth),
        )
    }
}

/** Lidsky čitelný popis [problem]. */
@Composable
fun problemText(problem: Problem): String = stringResource(
    when (problem) {
        // This when has no else branch, so any new Problem value must get a string here before the
        // code compiles.
        Problem.NO_NETWORK -> R.string.problem_no_network
        Problem.SERVER_ERROR -> R.string.problem_server
        Problem.UNKNOWN_DEVICE -> R.string.problem_unknown_device
        Problem.TOO_MANY_REQUESTS -> R.string.problem_too_many_requests
    },
)

/**
 * Offsety pro [burnInOffset], cyklované postupně po [BURN_IN_INTERVAL_MS] na jeden krok.
 * x (dp), y (dp); první je výchozí pozice (střed), na kterou se cyklus vždy vrací.
 */
private val BURN_IN_OFFSETS = listOf(
    DpOffset(0.dp, 0.dp),
    DpOffset(6.dp, 3.dp),
    DpOffset((-4).dp, 6.dp),
    DpOffset((-6).dp, (-3).dp),
    DpOffset(3.dp, (-6).dp),
)

/**
 * Aktuální offset proti vypalování obrazu, automaticky se posunuje každou [BURN_IN_INTERVAL_MS]
 * (1 min). Každý krok = další z [BURN_IN_OFFSETS] pozic, po poslední se vrátí k výchozí (střed).
 */
@Composable
fun burnInOffset(): DpOffset {
    // The step is kept only while this composable stays in composition; re-entering starts again
    // at the centre offset.
    var step by remember { mutableIntStateOf(0) }

    // Pravidelný posun každou minutu.
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition, because that cancels this
        // coroutine while it waits in delay.
        while (true) {
            delay(BURN_IN_INTERVAL_MS)

            // With five offsets the step runs 0, 1, 2, 3, 4 and then wraps back to 0, so one full
            // cycle takes five minutes and always passes through the centre.
            step = (step + 1) % BURN_IN_OFFSETS.size
        }
    }

    return BURN_IN_OFFSETS[step]
}

private const val BURN_IN_INTERVAL_MS = 60_000L

// --- Previews ---

@Composable
@Preview(name = "Pairing — TV", widthDp = 960, heightDp = 540, showBackground = true)
private fun PairingPreviewTv() = KioskTheme { PairingScreen(deviceId = "AT-7K2M9P", problem = null) }

@Composable
@Preview(name = "Pairing — phone portrait", widthDp = 412, heightDp = 915, showBackground = true)
private fun PairingPreviewPortrait() = KioskTheme { PairingScreen(deviceId = "AT-7K2M9P", problem = null) }

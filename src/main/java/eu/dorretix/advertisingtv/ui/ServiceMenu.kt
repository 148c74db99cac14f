/*
 * Renders a full-screen kiosk service overlay with a diagnostics table built from a ServiceInfo,
 * an action area, the tail of the log, and a PIN pad that guards leaving kiosk mode. Data only
 * comes in as parameters and every action leaves as a callback. The menu itself keeps just three
 * things: whether the pad is open, a message slot and a focus requester. It hands the first two to
 * ServiceMenuActions as MutableState objects. While the pad is open it replaces the menu, and a
 * correct PIN closes it and calls onExitKiosk.
 */
package eu.dorretix.advertisingtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.advertisingtv.R
import eu.dorretix.advertisingtv.kiosk.ServicePin
import kotlinx.coroutines.delay

/**
 * 5 * 60 * 1000 = 300,000 ms, so five minutes. The timer counts from when ServiceMenu first enters
 * composition, not from the last key press, because nothing restarts the effect that uses it.
 */
private const val AUTO_CLOSE_MS = 5 * 60 * 1000L
/**
 * Caps how many log entries are drawn; a log with fewer entries is shown whole, and an empty one
 * shows only the heading.
 */
private const val LOG_LINES = 12

/**
 * Das Dienstmenü (Kiosk-Modus): ein Overlay mit der Geräte-/Fehlerdiagnose
 * und den Service-Aktionen.
 *
 * Reiner Renderer: alle Daten kommen über [info], alle Aktionen als Callback
 * zurück; der PIN wird über [checkPin] geprüft. Das Menü schließt sich
 * automatisch nach [AUTO_CLOSE_MS].
 */
@Composable
fun ServiceMenu(
    info: ServiceInfo,
    checkPin: (String) -> ServicePin.Result,
    onReload: () -> Unit,
    onClearCache: () -> Unit,
    onRestart: () -> Unit,
    onExitKiosk: () -> Unit,
    onClose: () -> Unit,
    pendingUpdate: String? = null,
    onInstallUpdate: () -> Unit = {},
    onNetworkSettings: (() -> Unit)? = null,
) {
    // Kept as the state object, not only as a delegate, so ServiceMenuActions can receive it and
    // open the pad by writing to it; pinOpen below reads and writes this same state.
    val pinOpenState = remember { mutableStateOf(false) }
    var pinOpen by pinOpenState
    // Only passed on to ServiceMenuActions; nothing in ServiceMenu reads it.
    val message = remember { mutableStateOf<String?>(null) }
    // Passed to ServiceMenuActions and focused by the effect at the end of the main view, so a
    // remote or D-pad user starts on an action.
    val firstFocus = remember { FocusRequester() }

    // Back works in layers: with the PIN pad open it only returns to the menu, and only otherwise
    // does it close the whole menu.
    BackHandler {
        if (pinOpen) pinOpen = false else onClose()
    }
    // Keyed on Unit, so it starts once and keeps running while the PIN pad is open. If the menu
    // leaves composition first, the coroutine is cancelled and onClose is not called from here.
    LaunchedEffect(Unit) {
        delay(AUTO_CLOSE_MS)
        onClose()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center,
    ) {
        // The pad replaces the whole menu branch, so leaving it recomposes the menu fresh, with a
        // new scroll position.
        if (pinOpen) {
            PinPad(
                checkPin = checkPin,
                onSuccess = { pinOpen = false; onExitKiosk() },
                onCancel = { pinOpen = false },
            )
        } else {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Width after the 24 dp padding on each side decides the layout: above 720 dp the
                // table and actions sit side by side, and at 720 dp or less they stack.
                val wide = maxWidth > 720.dp
                Column(
                    modifier = Modifier
                        .widthIn(max = 1100.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(KioskColors.surface)
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.svc_title),
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Breit: zwei Spalten (Infos links, Aktionen rechts).
                    val actions: @Composable () -> Unit = {
                        ServiceMenuActions(
                            firstFocus = firstFocus,
                            onReload = onReload,
                            onClearCache = onClearCache,
                            onRestart = onRestart,
                            onNetworkSettings = onNetworkSettings,
                            pendingUpdate = pendingUpdate,
                            onInstallUpdate = onInstallUpdate,
                            onClose = onClose,
                            message = message,
                            pinOpen = pinOpenState,
                        )()
                    }
                    // ServiceMenuActions returns a composable lambda that is invoked right away;
                    // wrapping that call in actions lets either layout branch place it.
                    if (wide) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) gives the table all the width left over after the fixed
                            // 280 dp action column and the 24 dp spacer.
                            InfoTable(info, modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(24.dp))
                            Box(modifier = Modifier.width(280.dp), contentAlignment = Alignment.TopStart) { actions() }
                        }
                    } else {
                        InfoTable(info, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(16.dp))
                        actions()
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.svc_log), color = KioskColors.textMuted, fontSize = 13.sp)
                    // Each entry is forced onto one line and cut with an ellipsis, so long lines
                    // never widen the panel.
                    info.log.takeLast(LOG_LINES).forEach {
                        Text(
                            text = it,
                            color = KioskColors.textMuted,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.svc_hint), color = KioskColors.textMuted, fontSize = 12.sp)
                }
            }
            // Runs each time the main view enters composition, including after returning from the
            // PIN pad. runCatching swallows the exception requestFocus throws if no node is
            // attached to firstFocus yet.
            LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
        }
    }
}

@Composable
private fun InfoTable(info: ServiceInfo, modifier: Modifier) {
    // Resolved once and shown for every field that is null.
    val none = stringResource(R.string.svc_none)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        InfoRow(stringResource(R.string.svc_device_id), info.deviceId ?: none, emphasized = true)
        InfoRow(stringResource(R.string.svc_customer), info.customer ?: none)
        // The when covers every ServiceConnection value, so it needs no else branch; only ONLINE
        // is drawn green, and every other state uses the warning colour.
        InfoRow(
            stringResource(R.string.svc_connection),
            stringResource(
                when (info.connection) {
                    ServiceConnection.REGISTERING -> R.string.svc_conn_registering
                    ServiceConnection.UNPAIRED -> R.string.svc_conn_unpaired
                    ServiceConnection.ONLINE -> R.string.svc_conn_online
                    ServiceConnection.OFFLINE -> R.string.svc_conn_offline
                    ServiceConnection.DISABLED -> R.string.svc_conn_disabled
                },
            ),
            color = if (info.connection == ServiceConnection.ONLINE) Color(0xFF7BD88F) else KioskColors.warning,
        )
        InfoRow(stringResource(R.string.svc_server), info.server)
        InfoRow(stringResource(R.string.svc_version), info.version)
        InfoRow(stringResource(R.string.svc_playlist), info.playlist ?: none)
        InfoRow(stringResource(R.string.svc_playing), info.playing ?: none)
        // For example, freeMb 512 with lowStorage true gives "512 MB – " followed by the
        // low-storage text, in the warning colour; with lowStorage false it is just "512 MB" in
        // white.
        InfoRow(
            stringResource(R.string.svc_storage),
            "${info.freeMb} MB" +
                if (info.lowStorage) " – ${stringResource(R.string.svc_storage_low)}" else "",
            color = if (info.lowStorage) KioskColors.warning else Color.White,
        )
        InfoRow(stringResource(R.string.svc_orientation), info.orientation)
        InfoRow(stringResource(R.string.svc_device), info.device)
        InfoRow(
            stringResource(R.string.svc_device_owner),
            stringResource(if (info.deviceOwner) R.string.svc_yes else R.string.svc_no),
        )
        // The warning colour appears exactly when an error text exists, so a null error shows the
        // placeholder in white.
        InfoRow(
            stringResource(R.string.svc_last_error),
            info.lastError ?: none,
            color = if (info.lastError != null) KioskColors.warning else Color.White,
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String, emphasized: Boolean = false, color: Color = Color.White) {
    // The label takes a fixed 240 dp column so values line up across rows; emphasized is set only
    // for the device ID row.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = KioskColors.textMuted,
            fontSize = 14.sp,
            modifier = Modifier.width(240.dp).padding(end = 12.dp),
        )
        Text(
            text = value,
            color = color,
            fontSize = if (emphasized) 24.sp else 15.sp,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
            fontFamily = if (emphasized) FontFamily.Monospace else FontFamily.Default,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun SvcButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Mirrors focus so the background and border can switch. onFocusChanged sits before clickable
    // in the chain because it reports the focus of the focus target that follows it.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused) KioskColors.accent else Color.White.copy(alpha = 0.12f))
            .border(2.dp, if (focused) Color.White else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text = text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun PinPad(checkPin: (String) -> ServicePin.Result, onSuccess: () -> Unit, onCancel: () -> Unit) {
    // Holds at most four digits; the key handler never appends past that.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }
    // The format strings are resolved here because submit is a plain local function, not a
    // composable, and cannot call stringResource.
    val wrongFormat = stringResource(R.string.pin_wrong)
    val lockedFormat = stringResource(R.string.pin_locked)

    // Whatever checkPin returns, the entered digits are cleared afterwards. On Ok, onSuccess runs
    // first; Wrong shows the tries left and Locked shows the seconds left.
    fun submit() {
        when (val r = checkPin(pin)) {
            ServicePin.Result.Ok -> onSuccess()
            is ServicePin.Result.Wrong -> error = wrongFormat.format(r.triesLeft)
            is ServicePin.Result.Locked -> error = lockedFormat.format(r.secondsLeft)
        }
        pin = ""
    }

    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(KioskColors.surface)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.pin_title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // Always four slots, with one filled dot per entered digit; for example, pin "12" shows ●
        // ● ○ ○.
        Text(
            text = (0 until 4).joinToString("  ") { if (it < pin.length) "●" else "○" },
            color = Color.White,
            fontSize = 30.sp,
        )
        if (error != null) {
            Spacer(Modifier.height(6.dp))
            Text(error!!, color = KioskColors.warning, fontSize = 14.sp)
        }
        Spacer(Modifier.height(14.dp))
        // chunked(3) makes four rows: 1–3, 4–6, 7–9, and then ⌫, 0, OK.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK")
        keys.chunked(3).forEachIndexed { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only the first key, "1", carries firstFocus, so that is where focus lands when
                // the pad opens.
                row.forEachIndexed { colIndex, key ->
                    val mod = if (rowIndex == 0 && colIndex == 0) {
                        Modifier.focusRequester(firstFocus)
                    } else {
                        Modifier
                    }
                    Box(modifier = Modifier.size(84.dp, 56.dp)) {
                        SvcButton(key, mod) {
                            // ⌫ on an empty pin does nothing because dropLast returns an empty
                            // string. Digits are ignored once four are entered, and the fourth
                            // digit submits automatically, so OK only matters for submitting a
                            // shorter PIN.
                            when (key) {
                                "⌫" -> pin = pin.dropLast(1)
                                "OK" -> submit()
                                else -> if (pin.length < 4) {
                                    pin += key
                                    if (pin.length == 4) submit()
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // 272 dp equals three 84 dp keys plus two 10 dp gaps, so the close button matches the
        // width of the key grid.
        SvcButton(stringResource(R.string.svc_close), modifier = Modifier.width(272.dp)) { onCancel() }
    }
    // Runs each time the pad opens; runCatching covers the case where the "1" key's focus node is
    // not attached yet.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
}

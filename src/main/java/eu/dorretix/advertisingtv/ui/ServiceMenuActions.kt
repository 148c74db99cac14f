package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.advertisingtv.R

internal class ServiceMenuActions(private val firstFocus: FocusRequester, private val onReload: () -> Unit, private val onClearCache: () -> Unit, private val onRestart: () -> Unit, private val onNetworkSettings: (() -> Unit)?, private val pendingUpdate: String?, private val onInstallUpdate: () -> Unit, private val onClose: () -> Unit, private val message: MutableState<String?>, private val pinOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Confirmation texts shown after reload / cache clear
            val reloadDoneText = stringResource(R.string.svc_done_reload)
            // Resolved during composition because stringResource is composable and cannot be
            // called inside the click lambdas below.
            val clearDoneText = stringResource(R.string.svc_done_clear)
            // Only this button carries firstFocus, so requesting it puts focus on Reload.
            SvcButton(text = stringResource(R.string.svc_reload), modifier = Modifier.focusRequester(firstFocus)) {
                onReload()
                // Set only after onReload returns, so a throwing reload shows no confirmation.
                message.value = reloadDoneText
            }
            SvcButton(text = stringResource(R.string.svc_clear_cache)) {
                onClearCache()
                message.value = clearDoneText
            }
            SvcButton(text = stringResource(R.string.svc_restart), onClick = onRestart)
            // Optional entries are left out entirely when their callback or version is null.
            if (onNetworkSettings != null) SvcButton(text = stringResource(R.string.svc_network_settings), onClick = onNetworkSettings)
            if (pendingUpdate != null) SvcButton(text = stringResource(R.string.svc_install_update, pendingUpdate), onClick = onInstallUpdate)
            // Only raises pinOpen; nothing exits here.
            SvcButton(text = stringResource(R.string.svc_exit_kiosk)) { pinOpen.value = true }
            SvcButton(text = stringResource(R.string.svc_close), onClick = onClose)
            // Stays shown until another caller clears the shared state.
            message.value?.let {
                Text(text = it, color = KioskColors.warning, fontSize = 14.sp)
            }
        }
    }
}

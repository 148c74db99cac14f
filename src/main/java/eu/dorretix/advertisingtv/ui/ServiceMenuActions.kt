/*
 * Builds the kiosk service menu as a column of buttons, each click wrapped in a ServiceActionClick
 * that routes through onServiceAction. The caller's message and pinOpen states are shared by every
 * button. Reload and cache clear return their done text so it becomes the message, while the other
 * actions leave the message unchanged. Exit passes no action and only opens the PIN field.
 */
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
            val clearDoneText = stringResource(R.string.svc_done_clear)
            // Each click runs through onServiceAction: confirmed actions name their text,
            // plain ones keep the message as it is.
            fun click(text: String, onSelect: ((String?) -> String?)?, onConfirm: (() -> String?)? = null) =
                ServiceActionClick(text, message, onSelect, onConfirm, reloadDoneText, clearDoneText, pinOpen)
            // The action runs before the old message is returned, so a throwing action leaves
            // message.value unassigned.
            fun plain(action: () -> Unit): (String?) -> String? = { action(); it }
            val reload = stringResource(R.string.svc_reload)
            // The confirmation is set only after onReload returns, so a throwing reload shows none.
            SvcButton(text = reload, modifier = Modifier.focusRequester(firstFocus),
                onClick = click(reload, null) { onReload(); reloadDoneText })
            val clear = stringResource(R.string.svc_clear_cache)
            // With onSelect null only the confirm path runs, and the returned clearDoneText
            // matches one of the two done texts onServiceAction accepts, so it is shown.
            SvcButton(text = clear, onClick = click(clear, null) { onClearCache(); clearDoneText })
            val restart = stringResource(R.string.svc_restart)
            SvcButton(text = restart, onClick = click(restart, plain(onRestart)))
            // A null callback hides the button entirely; passing null into click would instead
            // make it open the PIN field like exit.
            if (onNetworkSettings != null) stringResource(R.string.svc_network_settings).let {
                SvcButton(text = it, onClick = click(it, plain(onNetworkSettings)))
            }
            // The pending update name is formatted into the label, which is also what
            // onServiceAction logs.
            if (pendingUpdate != null) stringResource(R.string.svc_install_update, pendingUpdate).let {
                SvcButton(text = it, onClick = click(it, plain(onInstallUpdate)))
            }
            val exit = stringResource(R.string.svc_exit_kiosk)
            // Neither action is given, so onServiceAction only sets pinOpen to true and returns.
            SvcButton(text = exit, onClick = click(exit, null))
            val close = stringResource(R.string.svc_close)
            SvcButton(text = close, onClick = click(close, plain(onClose)))
            // Null shows nothing; a set message stays until a confirmed action replaces it.
            message.value?.let {
                Text(text = it, color = KioskColors.warning, fontSize = 14.sp)
            }
        }
    }
}

/*
 * Fills the screen with the kiosk background and shows the screen that matches the current app
 * state, aligned to the top start.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import eu.dorretix.advertisingtv.content.ActiveContent
import eu.dorretix.advertisingtv.content.SyncState
import eu.dorretix.advertisingtv.domain.AppState

/**
 * syncState and content default to idle and none, so a caller can pass only the state when there
 * is nothing to sync or show.
 */
@Composable
fun AppRoot(
    state: AppState,
    syncState: SyncState = SyncState.Idle,
    content: ActiveContent? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KioskColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the paired branch receives sync state and content; the other branches get just the
        // device id or problem they display.
        when (state) {
            is AppState.Starting -> StartingScreen()
            is AppState.Registering -> RegisteringScreen(state.problem)
            is AppState.Pairing -> PairingScreen(state.deviceId, state.problem)
            is AppState.Paired -> PairedScreen(state, syncState, content)
            is AppState.Disabled -> DisabledScreen(state.deviceId)
        }
    }
}

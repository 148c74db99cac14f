package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.Composable
import eu.dorretix.advertisingtv.domain.Problem

/**
 * The same pairing code is shown without a problem and with NO_NETWORK, so both states can be
 * compared.
 */
object ComposableSingletonsPairingScreenKt {
  // Vorschau des Kopplungsbildschirms
  @JvmField
  var lambda1: @Composable () -> Unit = {
    PairingScreen("K7M2QX", null)
  }

  // Vorschau des Kopplungsbildschirms ohne Netzwerk
  @JvmField
  var lambda2: @Composable () -> Unit = {
    PairingScreen("K7M2QX", Problem.NO_NETWORK)
  }
}

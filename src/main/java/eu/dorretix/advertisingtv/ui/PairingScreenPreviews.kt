/*
 * Holds two preview lambdas for PairingScreen with the code "K7M2QX": one passes null for no
 * problem, the other Problem.NO_NETWORK.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.Composable
import eu.dorretix.advertisingtv.domain.Problem

object PairingScreenPreviews {
  // Vorschau des Kopplungsbildschirms
  @JvmField
  var preview: @Composable () -> Unit = {
    PairingScreen("K7M2QX", null)
  }

  // Vorschau des Kopplungsbildschirms ohne Netzwerk
  @JvmField
  var noNetworkPreview: @Composable () -> Unit = {
    PairingScreen("K7M2QX", Problem.NO_NETWORK)
  }
}

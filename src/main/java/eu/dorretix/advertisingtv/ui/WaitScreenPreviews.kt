/*
 * Holds one preview lambda rendering BrandedWaitScreen during a download, with a status text,
 * progress 0.45 and a detail line.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.Composable

object WaitScreenPreviews {
  // Vorschau des Wartebildschirms während eines Downloads
  @JvmField
  var downloadPreview: @Composable () -> Unit = {
    BrandedWaitScreen(
      "https://www.brand.example",
      WaitStatus(
        "Download 3 von 15 \u2013 45 %",
        0.45f,
        detail = "Musterladen GmbH \u00b7 Schaufenster links",
      ),
    )
  }
}

/*
 * Holds two preview lambdas that both render BrandIdleView with PreviewBrand and null for its two
 * other arguments.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.Composable

object BrandIdlePreviews {
  // Vorschau der Markenansicht
  @JvmField
  var preview: @Composable () -> Unit = {
    BrandIdleView(PreviewBrand, null, null)
  }

  // Zweite Vorschau der Markenansicht
  @JvmField
  var secondPreview: @Composable () -> Unit = {
    BrandIdleView(PreviewBrand, null, null)
  }
}

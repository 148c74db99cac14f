package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.Composable

/**
 * Both lambdas render the same preview, with both optional arguments set to null.
 */
object ComposableSingletonsBrandIdleKt {
  // Vorschau der Markenansicht
  @JvmField
  var lambda1: @Composable () -> Unit = {
    BrandIdleView(PreviewBrand, null, null)
  }

  // Zweite Vorschau der Markenansicht
  @JvmField
  var lambda2: @Composable () -> Unit = {
    BrandIdleView(PreviewBrand, null, null)
  }
}

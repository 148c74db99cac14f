package eu.dorretix.advertisingtv.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Responsive sizing for the wait/pairing screens. QR, logo and text sizes
 * derive from the base unit [u]; logo and text widths are also bounded by
 * the screen width.
 */
class WaitSizes(
    val u: Dp,
    screenWidth: Dp,
    private val density: Density,
) {
    val qr: Dp = u * 0.27f
    /**
     * 66% of u, capped at 80% of the width; u = 1080 dp gives 712.8 dp.
     */
    val logoWidth: Dp = minOf(u * 0.66f, screenWidth * 0.80f)
    /**
     * Dp.toSp divides out the font scale, so text size tracks u rather than the user's font
     * setting.
     */
    val status: TextUnit = sp(0.030f)
    val small: TextUnit = sp(0.026f)
    val label: TextUnit = sp(0.024f)
    // The pairing code.
    val id: TextUnit = sp(0.105f)
    // Content wrap width (85% of the screen width).
    val maxTextWidth: Dp = screenWidth * 0.85f

    // Font size as a fraction of the base unit.
    private fun sp(f: Float): TextUnit = with(density) { (u * f).toSp() }
}

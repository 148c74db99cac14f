/*
 * Draws a clickable banner near the bottom centre of the full available area, with its text,
 * corner radius, margins and padding all scaled from the shorter side of that area so it keeps the
 * same proportions in either orientation.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import eu.dorretix.advertisingtv.R

@Composable
fun NoNetworkBanner(onClick: () -> Unit) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Example: a 1920×1080 dp area gives minDim 1080 dp, a font of about 28 dp and a bottom
        // margin of about 43 dp.
        val minDim = minOf(maxWidth, maxHeight)
        val density = LocalDensity.current
        // Dp.toSp divides by the density's fontScale, so the text stays proportional to the screen
        // whatever the system font size is.
        val fontSize = with(density) { (minDim * 0.026f).toSp() }
        val offset = burnInOffset()

        // Modifier order matters: clip comes before background and clickable so both follow the
        // rounded shape, and the inner padding comes last so the padded area belongs to the
        // clickable black box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = minDim * 0.04f)
                .offset(x = offset.x, y = offset.y)
                .clip(RoundedCornerShape(minDim * 0.02f))
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable(onClick = onClick)
                .padding(horizontal = minDim * 0.035f, vertical = minDim * 0.018f)
        ) {
            Text(
                text = stringResource(R.string.no_network_banner),
                fontSize = fontSize,
                color = KioskColors.warning,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

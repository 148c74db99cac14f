/*
 * Shows a black, rounded label at the top center of the screen with the number of back-key presses
 * still needed, formatted into the back_taps_left string; every size scales from the shorter
 * screen edge.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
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

/**
 * Hinweis, wie viele Zurück-Tasten-Treffer noch fehlen.
 *
 * Berechnet seine Werte vollständig aus der tatsächlich verfügbaren Bildschirmgröße
 * (`BoxWithConstraints`).
 */
@Composable
fun BackTapHint(
    left: Int,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Schrift und Abstände richten sich nach der kürzeren Bildschirmkante,
        // damit Hoch- und Querformat gleich aussehen.
        val shortEdge = minOf(maxWidth, maxHeight)
        // Converting from dp keeps the rendered text at 3.2 % of the short edge whatever the font
        // scale, e.g. 34.56 dp on a 1080 dp edge.
        val fontSize = with(LocalDensity.current) { (shortEdge * 0.032f).toSp() }
        // Modifier order matters: the first padding offsets the label from the top, clip and
        // background then paint only the inner pill, and the last padding spaces the text inside
        // it.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = shortEdge * 0.05f)
                .clip(RoundedCornerShape(shortEdge * 0.02f))
                .background(Color.Black.copy(alpha = 0.78f))
                .padding(horizontal = shortEdge * 0.04f, vertical = shortEdge * 0.02f),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                stringResource(R.string.back_taps_left, left),
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

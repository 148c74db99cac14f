package eu.dorretix.advertisingtv.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.media3.ui.PlayerView
import eu.dorretix.advertisingtv.R
import eu.dorretix.advertisingtv.core.Orientation

/** Montage-Ausrichtung der gesamten Oberfläche. */
val LocalOrientation = staticCompositionLocalOf { Orientation.LANDSCAPE }

/**
 * Legt [content] um die Grad der [orientation] gedreht aus; bei 90° und 270° mit vertauschter
 * Breite und Höhe.
 */
@Composable
fun Rotated(orientation: Orientation, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalOrientation provides orientation) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val swap = orientation.degrees % 180 != 0
            Box(
                Modifier
                    .requiredSize(if (swap) maxHeight else maxWidth, if (swap) maxWidth else maxHeight)
                    .rotate(orientation.degrees.toFloat()),
            ) { content() }
        }
    }
}

/** PlayerView aus dem Layout: gedreht mit TextureView (dreht mit), sonst mit SurfaceView. */
fun createPlayerView(context: Context, rotated: Boolean): PlayerView =
    LayoutInflater.from(context).inflate(
        if (rotated) R.layout.player_view_texture else R.layout.player_view_surface,
        null,
    ) as PlayerView

/*
 * Draws a full-screen waiting display: a slowly zooming background image with a vignette, a
 * floating white card holding a QR code, a logo, a website label, an optional caller-supplied
 * section and a status line. BrandedWaitScreen wraps everything in BrandedBackground and takes a
 * base unit u from the smaller screen side. It passes u to WaitSizes, and every size and gap is a
 * fraction of it, so the layout scales with the screen. StatusLine reads WaitStatus: a detail line
 * above, a warning that replaces the text, and a bar when progress is set. The background zoom (26
 * s) and the card float (3 s) are two separate infinite transitions.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import eu.dorretix.advertisingtv.R
import kotlin.math.max

@Composable
fun WebsiteLabel(u: Dp) {
    Spacer(Modifier.height(u * 0.012f))
    Text(
        "www.signage-vendor.example",
        color = Color.White.copy(alpha = 0.7f),
        fontSize = with(LocalDensity.current) { (u * 0.021f).toSp() },
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.08.em,
        textAlign = TextAlign.Center,
    )
}

const val WEBSITE_URL = "https://www.signage-vendor.example"

/**
 * Full-screen branded background: a landscape image with a very slow
 * Ken Burns zoom and a subtle vignette for legibility.
 */
@Composable
fun BrandedBackground(content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "kenburns")
    // Runs 0 to 1 over 26 seconds and then back again, because RepeatMode.Reverse makes the zoom
    // ease in and out with no jump at the loop point.
    val kenBurns by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(26_000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "kenburns",
    )
    Box(Modifier
        .fillMaxSize()
        .background(Color(0xFF1A1512))
    ) { // dark base behind image
        Image(
            painter = painterResource(R.drawable.wait_background),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The zoom goes from 1.08 at kenBurns = 0 to 1.22 at 1. Scaling is about the
                    // centre, so each side overhangs by (zoom − 1) / 2, which is 0.04 +
                    // 0.07·kenBurns. That is never less than the 0.02·kenBurns shift below, so the
                    // dark base stays covered.
                    val zoom = 1.08f + 0.14f * kenBurns
                    scaleX = zoom
                    scaleY = zoom
                    // The image drifts up and to the left as the zoom grows. On a 1920px-wide
                    // layer the peak horizontal shift is −38.4px.
                    translationX = -size.width * 0.02f * kenBurns
                    translationY = -size.height * 0.02f * kenBurns
                },
            contentScale = ContentScale.Crop,
        )
        // The vignette stays clear in the middle and darkens to 35% black at 85% of the radius and
        // 45% at the rim. Its centre sits slightly above the middle. For 960×540 the centre is
        // (480, 243) and the radius is 0.62 × 960 = 595.2.
        Box(Modifier.fillMaxSize().drawBehind {
            drawRect(
                Brush.radialGradient(
                    0f to Color.Transparent,
                    0.85f to Color.Black.copy(alpha = 0.35f),
                    1f to Color.Black.copy(alpha = 0.45f),
                    center = Offset(size.width / 2, size.height * 0.45f),
                    radius = 0.62f * max(size.width, size.height),
                )
            )
        })
        // Content is drawn last, so it sits above both the image and the vignette.
        content()
    }
}

@Composable
fun BrandedWaitScreen(
    qrContent: String,
    status: WaitStatus,
    middle: (@Composable ColumnScope.(WaitSizes) -> Unit)? = null,
) {
    BrandedBackground {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Sizes derive from the smaller screen dimension so the
            // composition stays proportional on any display.
            val u = minOf(maxWidth, maxHeight)
            val density = LocalDensity.current
            // Built once per constraints pass from u, the width and the density, then handed to
            // every child below, so all of them share one set of proportions.
            val s = WaitSizes(u, maxWidth, density)

            // Gentle float animation for the QR card.
            val float by rememberInfiniteTransition(label = "float").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(3000, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "float",
            )
            // Small shift of the whole composition against burn-in.
            val shift = burnInOffset()

            // The padding is applied before the offset, so the burn-in shift moves the whole
            // padded column as one block. Items stay centred on both axes.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = s.u * 0.04f)
                    .offset(shift.x, shift.y),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // White QR card.
                Box(
                    Modifier
                        .graphicsLayer { translationY = -float * s.u.toPx() * 0.018f }
                        .shadow(
                            elevation = s.u * 0.04f,
                            shape = RoundedCornerShape(s.u * 0.034f),
                        )
                        .background(Color.White, RoundedCornerShape(s.u * 0.034f))
                        .padding(s.u * 0.022f),
                ) {
                    // The QR size comes from the shared sizes. The card adds 2.2% of u of white
                    // margin around it, and rounds its corners at 3.4% of u.
                    QrCode(qrContent, Modifier.size(s.qr))
                }
                // With u = 540dp this gap is 29.7dp.
                Spacer(Modifier.height(s.u * 0.055f))

                // Logo.
                Image(
                    painter = painterResource(R.drawable.logo_im_group),
                    contentDescription = "Acme Signage",
                    modifier = Modifier
                        .width(s.logoWidth)
                        .height(s.logoWidth * 0.15530303f),
                    contentScale = ContentScale.Fit,
                )

                WebsiteLabel(s.u)

                // Called with the Column as receiver, so the caller can add its own rows between
                // the website label and the status line. When it is null, nothing is added.
                middle?.invoke(this, s)

                Spacer(Modifier.height(s.u * 0.05f))
                // The status line goes last, under a 5% of u gap.
                StatusLine(status, s)
            }
        }
    }
}

@Composable
internal fun StatusLine(status: WaitStatus, s: WaitSizes) {
    // The detail line and its spacer appear only when detail is non-null.
    status.detail?.let {
        Text(
            it,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = s.small,
            letterSpacing = 0.08.em,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(s.u * 0.018f))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The spinner scales with u: 540dp gives 17.28dp. Its stroke stays a fixed 2dp.
        CircularProgressIndicator(
            modifier = Modifier.size(s.u * 0.032f),
            color = Color.White.copy(alpha = 0.85f),
            strokeWidth = 2.dp,
            trackColor = Color.White.copy(alpha = 0.15f),
        )
        Spacer(Modifier.width(s.u * 0.02f))
        // A warning replaces the status text and is shown in the warning colour.
        val warning = status.warning != null
        // The width cap keeps a long status or warning text from stretching the row past
        // s.maxTextWidth.
        Text(
            text = status.warning ?: status.text,
            color = if (warning) KioskColors.warning else Color.White.copy(alpha = 0.8f),
            fontSize = s.status,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.1.em,
            modifier = Modifier.widthIn(max = s.maxTextWidth),
        )
    }
    // Determinate progress bar, only when progress is reported.
    status.progress?.let { p ->
        Spacer(Modifier.height(s.u * 0.022f))
        // Values outside 0..1 are clamped, so 1.3 draws a full bar and −0.2 an empty one. The bar
        // is half of u wide.
        LinearProgressIndicator(
            progress = { p.coerceIn(0f, 1f) },
            modifier = Modifier
                .width(s.u * 0.5f)
                .height(4.dp),
            color = Color.White,
            trackColor = Color.White.copy(alpha = 0.2f),
            strokeCap = StrokeCap.Round,
            drawStopIndicator = {}, // no stop-indicator dot at completion
        )
    }
}

/**
 * At 960×540 the base unit u is 540dp. The status is given only its text argument.
 */
@Preview(name = "Wait Screen", widthDp = 960, heightDp = 540, showBackground = true)
@Composable private fun WaitPreview() = KioskTheme { BrandedWaitScreen("PENDING:T-01",
    WaitStatus("Multi-TV: linked - syncing playlist...")) }

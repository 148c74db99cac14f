/*
 * Renders the idle brand screen: an optional full-bleed background image, then a column with the
 * logo, the website label and, if the brand has slides, a stage that crossfades between slides on
 * a timer. All sizes and font sizes are fractions of the shorter screen side, so the same layout
 * scales to landscape and portrait. A slide index held in composition state is advanced by a
 * coroutine. The stage reads that index on each recomposition. BrandSlideContent lays out one
 * slide's QR, caption and text.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import coil3.compose.AsyncImage
import eu.dorretix.advertisingtv.R
import eu.dorretix.advertisingtv.content.BrandSlide
import eu.dorretix.advertisingtv.content.IdleBrand
import java.io.File
import kotlinx.coroutines.delay

/**
 * Markenbildschirm für Leerlaufzeiten: oben das Logo, darunter das Website-Label und die Slide-Bühne (Text und QR
 * wechseln gemeinsam per [Crossfade]; bei nur einem Slide bleibt alles stehen), optional über einem Hintergrundbild.
 */
@Composable
fun BrandIdleView(
    brand: IdleBrand,
    logo: File?,
    imageFile: File?,
) {
    // Keyed on brand, so a new brand restarts the slide rotation at index 0 instead of keeping an
    // index from the old list.
    val slideIndex = remember(brand) { mutableIntStateOf(0) }
    // Also keyed on brand: a change cancels the running loop and starts a fresh one. The loop runs
    // until the composable leaves composition.
    LaunchedEffect(brand) {
        // With zero or one slide there is nothing to rotate, so no timer is started.
        if (brand.slides.size < 2) return@LaunchedEffect
        while (true) {
            delay(brand.slideSeconds * 1_000L)
            // The modulo wraps the index. With 3 slides it runs 0, 1, 2, 0, …
            slideIndex.intValue = (slideIndex.intValue + 1) % brand.slides.size
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(BrandFallbackBackground),
    ) {
        // Declared before the column, so the image sits beneath it. Without an image, the fallback
        // background colour stays visible.
        when {
            // Optionales Hintergrundbild, randlos gecroppt.
            imageFile != null -> AsyncImage(
                model = imageFile,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Every size derives from the shorter side. In the 560×315 preview, shortSide is 315dp
            // in both orientations.
            val shortSide = minOf(maxWidth, maxHeight)
            val width = maxWidth
            // The offset moves the whole column. It is applied before the padding, so the padding
            // travels with the content.
            val offset = burnInOffset()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(x = offset.x, y = offset.y)
                    .padding(horizontal = maxWidth * 0.05f, vertical = shortSide * 0.06f),
                verticalArrangement = if (brand.slides.isEmpty()) Arrangement.Center else Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For 560×315, maxWidth = min(195.3, 392) = 195.3dp and maxHeight is 47.25dp.
                // Portrait 315×560 gives min(195.3, 220.5), the same 195.3dp.
                BrandLogo(
                    logoFile = logo,
                    maxWidth = minOf(shortSide * 0.62f, width * 0.7f),
                    maxHeight = shortSide * 0.15f,
                )
                WebsiteLabel(shortSide)
                if (brand.slides.isNotEmpty()) {
                    // Die Bühne füllt den restlichen Platz unter Logo und Label.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    ) {
                        // The clamp keeps the index inside the list. The list is known to be
                        // non-empty here, so lastIndex is at least 0.
                        val shownSlide = brand.slides[slideIndex.intValue.coerceIn(0, brand.slides.lastIndex)]
                        // Text UND QR wechseln gemeinsam per Crossfade — eine Bühne für beides, damit sich nie ein
                        // Motiv mit dem Text eines anderen mischt.
                        Crossfade(
                            targetState = shownSlide,
                            modifier = Modifier.fillMaxSize(),
                            animationSpec = tween(900),
                            label = "brandSlide",
                        ) { slide ->
                            BrandSlideContent(slide, shortSide, width)
                        }
                    }
                }
            }
        }
    }
}

/** Das Logo: aus der geladenen Datei, wenn vorhanden, sonst die mitgelieferte Grafik. */
@Composable
private fun BrandLogo(
    logoFile: File?,
    maxWidth: Dp,
    maxHeight: Dp,
) {
    // Only upper bounds are set, so a small logo is not stretched. Fit then keeps its aspect ratio
    // within both limits.
    val logoModifier = Modifier
        .widthIn(max = maxWidth)
        .heightIn(max = maxHeight)
    // ContentScale.Fit: das Logo bleibt unverzerrt und ungeschnitten.
    if (logoFile != null) {
        // A loaded file takes precedence over the bundled drawable.
        AsyncImage(
            model = logoFile,
            contentDescription = "Nordwerk Media",
            modifier = logoModifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Image(
            painter = painterResource(R.drawable.logo_im_group),
            contentDescription = "Nordwerk Media",
            modifier = logoModifier,
            contentScale = ContentScale.Fit,
        )
    }
}

/** Was die Bühne für einen Slide zeigt — mittig gesetzt, der QR zuerst, darunter der Text. */
@Composable
private fun BrandSlideContent(
    slide: BrandSlide,
    shortSide: Dp,
    maxWidth: Dp,
) {
    // Captured once so the local sp helper can convert Dp to sp. That conversion divides by the
    // font scale, so text tracks screen size, not the user's font-size setting.
    val density = LocalDensity.current

    // Schriftgröße als Anteil der kürzeren Seite.
    fun sp(fraction: Float) = with(density) { (shortSide * fraction).toSp() }

    // Free height is split by the weights of the top spacer (2), the optional caption spacer (1)
    // and the bottom spacer (2). With a caption and 100dp spare, the split is 40/20/40. Without
    // one it is 50/50.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Freier Raum vor dem ersten Block; zusammen mit dem Spacer am Ende verteilt er QR und Text auf der Bühne.
        Spacer(modifier = Modifier.weight(GAP_LOGO_QR))
        // Slides without a QR URL skip the whole QR block, including its fixed gap.
        slide.qrUrl?.let { url ->
            val qrPadding = shortSide * 0.02f
            // Shadow and background share the rounded shape. The padding inside the white fill
            // leaves a margin of qrPadding around the code. At shortSide 315dp, that is 6.3dp
            // around an 85dp code.
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = shortSide * 0.03f,
                        shape = RoundedCornerShape(qrPadding),
                    )
                    .background(Color.White, RoundedCornerShape(qrPadding))
                    .padding(qrPadding),
                contentAlignment = Alignment.TopStart,
            ) {
                QrCode(
                    url,
                    Modifier.size(shortSide * 0.27f),
                    Color(0xFF111111),
                )
            }
            // Optionale Beschriftung unter dem QR.
            slide.qrCaption?.let { caption ->
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = caption,
                    modifier = Modifier.widthIn(max = maxWidth * 0.9f),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = sp(0.034f),
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.04.em,
                    textAlign = TextAlign.Center,
                )
            }
            // A fixed gap, unlike the weighted spacers, so QR and text never touch even when the
            // stage is tight.
            Spacer(modifier = Modifier.height(shortSide * 0.04f))
        }
        // A 60-character text falls in the second band, 0.052 of shortSide, which is about 16.4 at
        // 315dp.
        Text(
            text = slide.text,
            modifier = Modifier.widthIn(max = maxWidth * 0.9f),
            color = Color.White,
            // Je kürzer der Text, desto größer die Schrift.
            fontSize = sp(
                when {
                    slide.text.length <= 45 -> 0.062f
                    slide.text.length <= 80 -> 0.052f
                    else -> 0.044f
                },
            ),
            fontWeight = FontWeight.Bold,
            lineHeight = 1.2.em,
            textAlign = TextAlign.Center,
        )
        // Weighted 2, matching GAP_LOGO_QR, so the spare space above and below the content is
        // balanced.
        Spacer(modifier = Modifier.weight(2f))
    }
}

/**
 * Weight of the spacer above the first block. It pairs with the bottom spacer's weight of 2.
 */
private const val GAP_LOGO_QR = 2f

/**
 * Painted behind everything. It is what shows when imageFile is null.
 */
private val BrandFallbackBackground = Color(0xFF1D2531)

// -- Previews in beiden Orientierungen. --

/** Demodaten für die Previews. */
internal val PreviewBrand = IdleBrand(
    slides = listOf(
        BrandSlide(
            "de",
            "Schaufenster TV – Ihre Werbung, die gesehen wird.",
            "https://werbung.example/displays#aufstellen",
            "Display für Ihr Geschäft anfragen",
        ),
    ),
)

/**
 * Landscape preview with the single-slide demo data, so no rotation timer runs.
 */
@Preview(widthDp = 560, heightDp = 315, showBackground = true)
@Composable
private fun BrandIdlePreviewTv() = KioskTheme {
    BrandIdleView(brand = PreviewBrand, logo = null, imageFile = null)
}

/**
 * Portrait counterpart of the preview above, with swapped dimensions.
 */
@Preview(widthDp = 315, heightDp = 560, showBackground = true)
@Composable
private fun BrandIdlePreviewPortrait() = KioskTheme {
    BrandIdleView(brand = PreviewBrand, logo = null, imageFile = null)
}

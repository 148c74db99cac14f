/*
 * Draws a QR code on a Compose Canvas. The content is encoded into a ZXing bit matrix with no
 * margin and level-Q error correction, and the result is kept until the content changes. The
 * matrix is scaled to the canvas's shorter side. The three 7×7 finder corners are drawn as nested
 * rounded squares, and every other dark module is drawn column by column, with vertical runs
 * merged into pills.
 */
package eu.dorretix.advertisingtv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

private val QrDark = Color(0xFF1E1A17)

/**
 * QR cu puncte rotunjite, generat local cu ZXing.
 */
@Composable
fun QrCode(content: String, modifier: Modifier = Modifier, color: Color = QrDark) {
  val matrix = remember(content) { encode(content) }
  Canvas(modifier) {
    val cells = matrix.width
    // For example, a 25-module matrix on a 300 px canvas gives 12 px cells.
    val cell = size.minDimension / cells
    // A 9% gap on each side of a 12 px cell is 1.08 px, which leaves a 9.84 px dot.
    val gap = cell * 0.09f
    val d = cell - 2 * gap

    fun dark(x: Int, y: Int): Boolean {
      // zonele de finder sunt desenate separat, ca pătrate rotunjite concentrice
      if (x < 7 && y < 7) return false
      if (x >= cells - 7 && y < 7) return false
      if (x < 7 && y >= cells - 7) return false
      return matrix.get(x, y)
    }

    // The height spans `run` cells minus only the outer gaps, so merged cells touch. A radius of
    // d/2 rounds both ends into semicircles.
    fun dot(x: Int, y: Int, run: Int = 1) {
      drawRoundRect(
        color = color, topLeft = Offset(x * cell + gap, y * cell + gap),
        size = Size(d, run * cell - 2 * gap), cornerRadius = CornerRadius(d / 2),
      )
    }

    // finder: pătrate rotunjite concentrice în cele 3 colțuri
    listOf(0 to 0, cells - 7 to 0, 0 to cells - 7).forEach { (fx, fy) ->
      val o = Offset(fx * cell, fy * cell)
      drawRoundRect(color, o, Size(7 * cell, 7 * cell), CornerRadius(cell * 2.3f))
      // The white square overpaints the middle, leaving a one-cell dark ring around the 3×3
      // centre.
      drawRoundRect(
        Color.White, o + Offset(cell, cell), Size(5 * cell, 5 * cell),
        CornerRadius(cell * 1.6f),
      )
      drawRoundRect(
        color, o + Offset(2 * cell, 2 * cell), Size(3 * cell, 3 * cell),
        CornerRadius(cell * 1f),
      )
    }
    // punctele, pe coloane, îmbinate vertical în pastile
    for (x in 0 until cells) {
      var y = 0
      while (y < cells) {
        if (dark(x, y)) {
          val start = y
          // This skips to the end of the run, so each dark module is drawn exactly once.
          while (y < cells && dark(x, y)) y++
          dot(x, start, y - start)
        } else y++
      }
    }
  }
}

/**
 * With size 0 and no margin, the matrix has one bit per module.
 */
private fun encode(content: String): BitMatrix =
  QRCodeWriter().encode(
    content,
    BarcodeFormat.QR_CODE,
    0,
    0,
    mapOf(
      EncodeHintType.MARGIN to 0,
      EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
      EncodeHintType.CHARACTER_SET to "UTF-8",
    ),
  )

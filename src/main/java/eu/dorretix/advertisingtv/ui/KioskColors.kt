package eu.dorretix.advertisingtv.ui

import androidx.compose.ui.graphics.Color

/**
 * Feste Farben der Kiosk-Oberfläche.
 */
object KioskColors {
  /** Bildschirmhintergrund */
  val background = Color(0xFF000000)

  /** Abgesetzte Fläche */
  val surface = Color(0xFF0E1726)

  /** Akzentfarbe */
  val accent = Color(0xFFE30613)

  /** Haupttextfarbe */
  val text = Color(0xFFF2F4F7)

  /** Gedämpfte Textfarbe */
  val textMuted = Color(0xFF9AA4B2)

  /** Warnfarbe */
  val warning = Color(0xFFFFB300)
}

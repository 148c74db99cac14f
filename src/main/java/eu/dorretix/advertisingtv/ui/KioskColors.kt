package eu.dorretix.advertisingtv.ui

import androidx.compose.ui.graphics.Color

/**
 * Feste Farben der Kiosk-Oberfläche.
 */
object KioskColors {
  /** Bildschirmhintergrund */
  val Background = Color(0xFF000000)

  /** Abgesetzte Fläche */
  val Surface = Color(0xFF0E1726)

  /** Akzentfarbe */
  val Accent = Color(0xFFE30613)

  /** Haupttextfarbe */
  val Text = Color(0xFFF2F4F7)

  /** Gedämpfte Textfarbe */
  val TextMuted = Color(0xFF9AA4B2)

  /** Warnfarbe */
  val Warning = Color(0xFFFFB300)
}

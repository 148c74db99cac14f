package eu.dorretix.advertisingtv.content

import java.io.File

/**
 * Der aktuell aktive Inhalt: Playlist und die zugehörigen lokalen Dateien.
 *
 * @param files Schlüssel → lokale Datei.
 * @param idleImage lokale Rückfallgrafik, optional.
 */
data class ActiveContent(
  val playlist: Playlist,
  val files: Map<Int, File>,
  val idleImage: File?,
  // Optionaler lokaler Rückfallhintergrund.
  val idleBackground: File? = null,
)

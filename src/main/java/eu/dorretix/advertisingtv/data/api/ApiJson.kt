package eu.dorretix.advertisingtv.data.api

import kotlinx.serialization.json.Json

/**
 * Das eine Json für Anfragen, Antworten, den Playlist-Spiegel und das Abspielprotokoll:
 * Vorgabewerte (z. B. `action`) gehen mit, null-Felder bleiben weg, unbekannte Schlüssel
 * (z. B. `ok` im Umschlag) werden beim Lesen übergangen.
 */
val apiJson: Json = Json {
    encodeDefaults = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

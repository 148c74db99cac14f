/*
 * Decodes to disabled with no slots when its JSON keys are absent.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.Serializable

@Serializable
data class Foreign(
    val enabled: Boolean = false,
    val slots: List<ForeignSlot> = emptyList(),
)

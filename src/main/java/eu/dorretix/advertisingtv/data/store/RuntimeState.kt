/*
 * Serializable snapshot of runtime state; every property has a default (nulls, empty lists, zero
 * clock offset), so kotlinx decoding accepts input where any key is absent.
 */
package eu.dorretix.advertisingtv.data.store

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeState(
    val timezone: String? = null,
    val clockOffsetMs: Long = 0L,
    val executedCommands: List<String> = emptyList(),
    val pendingAcks: List<String> = emptyList(),
    val orientation: String? = null,
    val servicePinSha256: String? = null
) {
    companion object {
        const val MAX_COMMAND_IDS = 50
    }
}

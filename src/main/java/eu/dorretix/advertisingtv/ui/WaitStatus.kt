package eu.dorretix.advertisingtv.ui

/**
 * Idle-page view model. [progress] is null when the progress is unknown
 * (indeterminate); [warning] and [detail] are optional extra lines.
 */
data class WaitStatus(
    val text: String,
    val progress: Float? = null,
    val warning: String? = null,
    val detail: String? = null
)

package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.MutableState

/**
 * Captures its arguments when built, so the call can be handed on wherever a no-argument callback
 * is expected.
 */
class ServiceMenuLambda1(private val text: String, private val message: MutableState<String?>, private val onSelect: ((String?) -> String?)?, private val onConfirm: (() -> String?)?, private val reloadDoneText: String, private val clearDoneText: String, private val pinOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        serviceMenuLambda(text, message, onSelect, onConfirm, reloadDoneText, clearDoneText, pinOpen)
    }
}

package eu.dorretix.advertisingtv.ui

import androidx.compose.runtime.MutableState
import eu.dorretix.advertisingtv.core.AppLog

/**
 * Captures its arguments when built, so the call can be handed on wherever a no-argument callback
 * is expected.
 */
class ServiceActionClick(private val text: String, private val message: MutableState<String?>, private val onSelect: ((String?) -> String?)?, private val onConfirm: (() -> String?)?, private val reloadDoneText: String, private val clearDoneText: String, private val pinOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        onServiceAction(text, message, onSelect, onConfirm, reloadDoneText, clearDoneText, pinOpen)
    }
}

/**
 * Der Klick einer Service-Aktion [text]. [onConfirm] führt eine Aktion mit Bestätigung aus und
 * liefert deren Text ([reloadDoneText] bzw. [clearDoneText]), der dann als Meldung erscheint;
 * [onSelect] führt eine Aktion ohne aus und gibt die Meldung zurück, die stehen bleibt. Ohne
 * beide öffnet der Klick nur das PIN-Feld ([pinOpen]) – verlassen wird erst nach dem PIN.
 */
internal fun onServiceAction(
    text: String,
    message: MutableState<String?>,
    onSelect: ((String?) -> String?)?,
    onConfirm: (() -> String?)?,
    reloadDoneText: String,
    clearDoneText: String,
    pinOpen: MutableState<Boolean>,
) {
    AppLog.i("Service-Menü: $text")
    if (onSelect == null && onConfirm == null) {
        pinOpen.value = true
        return
    }
    onConfirm?.invoke()?.let { done ->
        if (done == reloadDoneText || done == clearDoneText) message.value = done
    }
    onSelect?.let { message.value = it(message.value) }
}

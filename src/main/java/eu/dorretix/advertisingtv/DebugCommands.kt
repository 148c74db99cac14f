/*
 * Registers one exported receiver that maps four debug actions to update, update-check,
 * kiosk-release and report calls, and accepts only senders holding android.permission.DUMP. UPDATE
 * builds an update description from intent extras and applies it directly. Each call to register
 * adds another receiver.
 */
package eu.dorretix.advertisingtv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import eu.dorretix.advertisingtv.core.AppLog
import eu.dorretix.advertisingtv.data.api.CheckUpdateResponse
import eu.dorretix.advertisingtv.kiosk.KioskManager

import kotlinx.coroutines.launch

/**
 * Debug-Befehle per Broadcast. Angenommen werden nur Absender mit
 * android.permission.DUMP (z. B. eine ADB-Shell).
 */
object DebugCommands {

  /**
   * Actions are this prefix plus the command name, e.g. eu.dorretix.advertisingtv.debug.UPDATE.
   */
  private const val PREFIX = "eu.dorretix.advertisingtv.debug."

  fun register(app: App) {
    val filter = IntentFilter().apply {
      addAction(PREFIX + "UPDATE")
      addAction(PREFIX + "CHECK_UPDATE")
      addAction(PREFIX + "RELEASE_OWNER")
      addAction(PREFIX + "SEND_REPORT")
    }
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        AppLog.w("Debug-Befehl: ${intent.action}")
        when (intent.action) {
          PREFIX + "UPDATE" -> {
            // Missing extras become 0 for version_code and size and null for the strings.
            val info = CheckUpdateResponse(
              true,
              intent.getIntExtra("version_code", 0),
              intent.getStringExtra("version_name"),
              intent.getStringExtra("url"),
              intent.getLongExtra("size", 0),
              intent.getStringExtra("sha256"),
            )
            // Launched in appScope so onReceive returns without waiting for the update.
            app.appScope.launch { app.updates.apply(info) }
          }
          PREFIX + "CHECK_UPDATE" -> app.updates.requestCheck()
          PREFIX + "RELEASE_OWNER" -> KioskManager.releaseDeviceOwner(context)
          PREFIX + "SEND_REPORT" -> app.appScope.launch { app.reportSender.sendAll() }
        }
      }
    }
    // RECEIVER_EXPORTED lets a shell process deliver these actions.
    ContextCompat.registerReceiver(app, receiver, filter, "android.permission.DUMP",
      null, ContextCompat.RECEIVER_EXPORTED)
  }
}

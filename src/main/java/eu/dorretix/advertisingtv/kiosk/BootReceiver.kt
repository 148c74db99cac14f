/*
 * Launches the app's start activity from KioskManager's launch intent whenever this receiver gets
 * a broadcast of any action, logging that action first.
 */
package eu.dorretix.advertisingtv.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eu.dorretix.advertisingtv.core.AppLog

/** Startet die App nach dem Systemstart automatisch. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.i("BootReceiver: ${intent.action}")
        // A refused start is logged instead of rethrown.
        try {
            context.startActivity(KioskManager.launchIntent(context))
        } catch (e: Exception) {
            AppLog.e("Start nach Boot nicht möglich", e)
        }
    }
}

/*
 * Handles the device-admin callbacks: enabling the role applies KioskManager's device-owner
 * policies, and finished provisioning applies them again before launching the app's start
 * activity.
 */
package eu.dorretix.advertisingtv.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import eu.dorretix.advertisingtv.core.AppLog

/** Empfänger für die Geräteadministrator-Rolle. */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        AppLog.i("Geräteadministrator aktiviert")
        KioskManager.applyDeviceOwnerPolicies(context)
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Einrichtung abgeschlossen: Richtlinien anwenden und die App direkt starten.
        AppLog.i("Einrichtung als Device Owner abgeschlossen")
        KioskManager.applyDeviceOwnerPolicies(context)
        // A failing launch is caught and only logged, so it cannot escape this system callback.
        try {
            context.startActivity(KioskManager.launchIntent(context))
        } catch (e: Throwable) {
            AppLog.e("Start nach Einrichtung", e)
        }
    }
}

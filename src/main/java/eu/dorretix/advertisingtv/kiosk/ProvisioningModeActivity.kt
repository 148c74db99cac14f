/*
 * Answers the provisioning-mode request with RESULT_OK and then closes at once; on Android 10 (Q)
 * and later the result also selects the fully managed device mode.
 */
package eu.dorretix.advertisingtv.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import eu.dorretix.advertisingtv.core.AppLog

/** Meldet bei der Einrichtung den Modus „vollständig verwaltetes Gerät“ (Device Owner). */
class ProvisioningModeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = Intent()
        // Below Q the result intent is returned without any extras, so it names no mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            )
        }
        AppLog.i("Einrichtung: Modus Device Owner")
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}

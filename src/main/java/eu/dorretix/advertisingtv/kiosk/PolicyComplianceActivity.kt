package eu.dorretix.advertisingtv.kiosk

import android.app.Activity
import android.os.Bundle

/** Wendet beim Aufruf die Device-Owner-Richtlinien an und meldet Erfolg zurück. */
class PolicyComplianceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KioskManager.applyDeviceOwnerPolicies(this)
        // Finishes at once with no UI; the caller only sees RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }
}

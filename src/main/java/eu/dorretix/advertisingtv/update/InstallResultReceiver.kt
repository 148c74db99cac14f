package eu.dorretix.advertisingtv.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Nimmt das Ergebnis einer Installer-Session entgegen und reicht es an [PackageApkInstaller]. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PackageApkInstaller.onResult(context, intent)
    }
}

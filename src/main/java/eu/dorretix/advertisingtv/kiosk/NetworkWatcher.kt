package eu.dorretix.advertisingtv.kiosk

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Beobachtet das Netzwerk und meldet über [NoNetworkGate], ob ein WLAN-, LAN- oder
 * Mobilfunknetz vorhanden ist.
 */
class NetworkWatcher(context: Context, private val gate: NoNetworkGate) {

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Concurrent set because the callbacks may run on another thread than start().
     */
    private val networks = java.util.concurrent.ConcurrentHashMap.newKeySet<Network>()

    @SuppressLint("MissingPermission") // ACCESS_NETWORK_STATE ist ein normales Install-Time-Recht.
    fun start() {
        // Without a ConnectivityManager the gate never gets a report and so never signals no
        // network.
        val cm = cm ?: return
        // Reported before the callback is registered, so this false only starts the grace timer
        // and can never come after, and override, a callback's report; the first callback clears
        // it at once.
        gate.onConnected(networks.isNotEmpty()) // Startzustand

        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                // Auch Netze ohne Internetzugang melden; gezählt wird über die Transporte.
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Nur WLAN, Ethernet oder Mobilfunk zählen als Verbindung.
                    if (caps.isWifiLanOrCellular()) networks += network else networks -= network
                    gate.onConnected(networks.isNotEmpty())
                }

                override fun onLost(network: Network) {
                    networks -= network
                    gate.onConnected(networks.isNotEmpty())
                }
            },
        )
    }

    private fun NetworkCapabilities.isWifiLanOrCellular() =
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
}

package eu.dorretix.advertisingtv.sync

/**
 * Contract of the communicator → service-layer session.
 *
 * The service layer reacts to connection and unpair events through this interface.
 */
interface SessionListener {

    /** The device is no longer paired. */
    fun onUnpaired()

    /** The connection status has changed. */
    fun onConnectionStatus(status: ConnectionStatus)
}

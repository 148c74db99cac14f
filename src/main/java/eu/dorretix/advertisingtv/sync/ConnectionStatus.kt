package eu.dorretix.advertisingtv.sync

/** Connection state. */
enum class ConnectionStatus { ONLINE, OFFLINE, DISABLED }

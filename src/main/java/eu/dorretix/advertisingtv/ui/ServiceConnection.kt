package eu.dorretix.advertisingtv.ui

/** Starea conexiunii. */
enum class ServiceConnection { REGISTERING, UNPAIRED, ONLINE, OFFLINE, DISABLED }

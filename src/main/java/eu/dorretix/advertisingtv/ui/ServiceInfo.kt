package eu.dorretix.advertisingtv.ui

/** Instantaneu de diagnostic pentru service. */
data class ServiceInfo(
  val deviceId: String?,
  val customer: String?,
  val connection: ServiceConnection,
  val server: String,
  val version: String,
  val playlist: String?,
  val playing: String?,
  val freeMb: Long,
  val lowStorage: Boolean,
  val orientation: String,
  val device: String,
  val deviceOwner: Boolean,
  val lastError: String?,
  val log: List<String>,
)

/*
 * Serializable remote brand file; size, sha256 and mime default to null.
 */
package eu.dorretix.advertisingtv.content

import kotlinx.serialization.Serializable

@Serializable
data class BrandAsset(
  val url: String,
  val size: Long? = null,
  val sha256: String? = null,
  val mime: String? = null,
)

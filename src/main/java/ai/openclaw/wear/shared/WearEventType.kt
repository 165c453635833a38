/*
 * Event kinds whose serialized names are the lowercase strings given by SerialName, not the
 * constant names.
 */
package ai.openclaw.wear.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WearEventType {
  @SerialName("chat") Chat,
  @SerialName("connection") Connection,
  @SerialName("resync") Resync,
  @SerialName("talk") Talk,
}

package ai.openclaw.app.gateway

/** A gateway the user paired with, as the registry keeps it; [path] is the endpoint's context path. */
data class GatewayRegistryEntry(
  val stableId: String,
  val kind: GatewayRegistryEntryKind,
  val name: String,
  val host: String,
  val port: Int,
  val tls: Boolean,
  val path: String,
)

enum class GatewayRegistryEntryKind {
  MANUAL,
}

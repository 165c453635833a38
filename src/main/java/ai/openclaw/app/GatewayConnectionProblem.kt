package ai.openclaw.app

/** Why the last connection to a gateway failed: the gateway's error code (or a transport one) and its text. */
data class GatewayConnectionProblem(
  val code: String,
  val message: String,
)

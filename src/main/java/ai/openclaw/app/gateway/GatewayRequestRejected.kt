package ai.openclaw.app.gateway

/** The gateway answered the request with an error (or it timed out: code UNAVAILABLE). */
class GatewayRequestRejected(
  val gatewayError: GatewaySession.ErrorShape,
) : Exception("${gatewayError.code}: ${gatewayError.message}")

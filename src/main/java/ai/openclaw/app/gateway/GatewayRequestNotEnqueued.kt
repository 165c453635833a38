package ai.openclaw.app.gateway

/** The request was never handed to the socket, so the gateway has not seen it. */
class GatewayRequestNotEnqueued(message: String) : IllegalStateException(message)

package ai.openclaw.app.gateway

import java.io.IOException

/** The request was sent but the connection ended before its response arrived. */
class GatewayRequestOutcomeUnknown(message: String) : IOException(message)

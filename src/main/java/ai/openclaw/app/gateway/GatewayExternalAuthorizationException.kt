package ai.openclaw.app.gateway

import java.io.IOException

/**
 * The connection closed or its ingress authorization went stale while a call was under way. An
 * IOException, so OkHttp reports it to the call instead of rethrowing it on its own threads.
 */
class GatewayExternalAuthorizationException : IOException("Gateway ingress authorization is no longer current")

package ai.openclaw.app.gateway

import okhttp3.HttpUrl
import okhttp3.Request

/** The gateway's HTTP(S) address for [path] under the endpoint's context path ("" is the socket itself). */
internal fun gatewayHttpUrl(endpoint: GatewayEndpoint, tls: GatewayTlsParams?, path: String = ""): HttpUrl =
  HttpUrl.Builder()
    .scheme(if (tls != null) "https" else "http")
    .host(endpoint.host)
    .port(endpoint.port)
    .encodedPath((endpoint.contextPath + path).ifEmpty { "/" })
    .build()

/** The WebSocket upgrade request for the endpoint (wss when [tls] is set), with the extra headers. */
internal fun buildGatewayWebSocketUpgradeRequest(
  endpoint: GatewayEndpoint,
  tls: GatewayTlsParams?,
  headersProvider: () -> Map<String, String>,
): Request =
  Request.Builder()
    .url(gatewayHttpUrl(endpoint, tls))
    .apply { for ((name, value) in headersProvider()) header(name, value) }
    .build()

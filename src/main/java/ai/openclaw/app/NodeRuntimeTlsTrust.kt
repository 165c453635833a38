package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.app.gateway.GatewayTlsParams
import ai.openclaw.app.gateway.GatewayTlsProbeFailure
import ai.openclaw.app.gateway.GatewayTlsTrustDecision
import ai.openclaw.app.gateway.decideGatewayTlsTrust
import ai.openclaw.app.i18n.nativeString
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** A TLS gateway's certificate shown to the user, who trusts its [fingerprintSha256] or refuses it. */
class GatewayTlsTrustPrompt(val endpoint: GatewayEndpoint, val fingerprintSha256: String) {
  internal val answer = CompletableDeferred<Boolean>()

  fun trust() {
    answer.complete(true)
  }

  fun refuse() {
    answer.complete(false)
  }
}

/** A TLS gateway whose certificate is not trusted; the message is the app's text for the status line. */
class GatewayTlsNotTrusted(message: String) : IOException(message)

/**
 * How this connection trusts a TLS gateway's certificate. The certificate is probed, then pinned to
 * the fingerprint stored with the gateway, left to the system's trust store, or shown to the user
 * (a pinned gateway whose certificate changed too); a fingerprint the user trusts is stored.
 * Throws [GatewayTlsNotTrusted] when it is refused or cannot be read, and a plain [IOException]
 * (a transport failure, retried) when the host cannot be reached.
 */
internal suspend fun NodeRuntime.gatewayTlsParams(endpoint: GatewayEndpoint, isCurrent: () -> Boolean): GatewayTlsParams {
  val probe = tlsProbeRunner.probe(endpoint.host, endpoint.port)
  val fingerprint =
    when (val decision = decideGatewayTlsTrust(probe, prefs.loadGatewayTlsFingerprint(endpoint.stableId))) {
      is GatewayTlsTrustDecision.PinnedTrust -> return GatewayTlsParams(decision.fingerprintSha256)
      GatewayTlsTrustDecision.SystemTrusted -> return GatewayTlsParams()
      is GatewayTlsTrustDecision.Failed -> throw tlsProbeFailure(decision.reason)
      is GatewayTlsTrustDecision.PromptRequired ->
        decision.fingerprintSha256 ?: throw tlsProbeFailure(decision.probeFailure)
    }
  val review = nativeString("Certificate review needed")
  if (!isCurrent()) throw GatewayTlsNotTrusted(review)
  val prompt = GatewayTlsTrustPrompt(endpoint, fingerprint)
  _connection.value = GatewayConnectionDisplay(false, review, null)
  _tlsTrustPrompt.value = prompt
  try {
    // A newer connection operation ends the review unanswered.
    while (withTimeoutOrNull(250) { prompt.answer.await() } == null) if (!isCurrent()) throw GatewayTlsNotTrusted(review)
  } finally {
    _tlsTrustPrompt.compareAndSet(prompt, null)
  }
  if (!prompt.answer.await()) throw GatewayTlsNotTrusted(review)
  prefs.saveGatewayTlsFingerprint(endpoint.stableId, fingerprint)
  _connection.value = GatewayConnectionDisplay(false, nativeString("Connecting…"), null)
  return GatewayTlsParams(fingerprint)
}

private fun tlsProbeFailure(failure: GatewayTlsProbeFailure?): IOException =
  if (failure == GatewayTlsProbeFailure.ENDPOINT_UNREACHABLE) IOException(tlsProbeFailureText(failure)) else GatewayTlsNotTrusted(tlsProbeFailureText(failure))

private fun tlsProbeFailureText(failure: GatewayTlsProbeFailure?): String =
  nativeString(
    if (failure == GatewayTlsProbeFailure.ENDPOINT_UNREACHABLE) {
      "Failed: couldn't reach the secure gateway endpoint for this host."
    } else {
      "Failed: no secure gateway endpoint was detected. Enable gateway TLS or Tailscale Serve, or use a trusted private LAN address with Unencrypted selected."
    },
  )

/*
 * Reads the certificate a gateway presents and decides how to trust it. probeGatewayTls connects
 * on the IO dispatcher and lets ChainRecorder capture the server chain during a handshake that
 * accepts anything. It then fingerprints the leaf and checks the chain against the system trust
 * store. decideGatewayTlsTrust weighs that result against any stored pin, and
 * PinnedCertificateTrustManager enforces a PinnedTrust decision by comparing leaf fingerprints.
 */
package ai.openclaw.app.gateway

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

enum class GatewayTlsProbeFailure {
  ENDPOINT_UNREACHABLE,
  TLS_HANDSHAKE_FAILED,
}

/** What a probe saw: the server certificate's SHA-256 fingerprint and whether the system trusts it, or why it failed. */
data class GatewayTlsProbeResult(
  val fingerprintSha256: String? = null,
  val systemTrusted: Boolean = false,
  val failure: GatewayTlsProbeFailure? = null,
)

/**
 * Connects to host:port and runs a TLS handshake that accepts any certificate, only to read the
 * server's leaf certificate; nothing is sent over it.
 */
internal suspend fun probeGatewayTls(
  host: String,
  port: Int,
  timeouts: GatewayTlsProbeTimeouts = GatewayTlsProbeTimeouts(connectTimeoutMs = 5_000, handshakeTimeoutMs = 8_000),
): GatewayTlsProbeResult =
  withContext(Dispatchers.IO) {
    /**
     * Filled in by the handshake; as the probe context's only trust manager, it records the chain
     * and rejects nothing.
     */
    val recorder = ChainRecorder()
    Socket().use { socket ->
      try {
        socket.connect(InetSocketAddress(host, port), timeouts.connectTimeoutMs)
      } catch (_: IOException) {
        return@withContext GatewayTlsProbeResult(failure = GatewayTlsProbeFailure.ENDPOINT_UNREACHABLE)
      }
      try {
        // The raw socket is wrapped with autoClose false, so closing the SSL socket leaves the raw
        // socket to the outer use block; soTimeout bounds each handshake read.
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(recorder), null) }
        (context.socketFactory.createSocket(socket, host, port, false) as SSLSocket).use { ssl ->
          ssl.soTimeout = timeouts.handshakeTimeoutMs
          ssl.startHandshake()
        }
      } catch (_: IOException) {
        // A handshake that fails after the certificate arrived still tells the fingerprint.
      }
    }
    val chain = recorder.chain ?: return@withContext GatewayTlsProbeResult(failure = GatewayTlsProbeFailure.TLS_HANDSHAKE_FAILED)
    /**
     * The fingerprint is sha256Hex of the leaf's DER encoding; systemTrusted is false on any
     * exception, including a factory with no X509 manager.
     */
    GatewayTlsProbeResult(
      fingerprintSha256 = sha256Hex(chain[0].encoded),
      systemTrusted = runCatching { systemTrustManager().checkServerTrusted(chain, recorder.authType) }.isSuccess,
    )
  }

/** Turns a probe and the fingerprint pinned before (if any) into what the app does next. */
internal fun decideGatewayTlsTrust(
  result: GatewayTlsProbeResult,
  storedFingerprintSha256: String?,
): GatewayTlsTrustDecision {
  // Cases in order, with stored pin P and probed F: F equals P ignoring case ("ab12" matches
  // "AB12") gives PinnedTrust; no pin plus system trust gives SystemTrusted; anything else
  // prompts, so a changed certificate prompts even when the system trusts it.
  val fingerprint = result.fingerprintSha256
  return when {
    // Without a fingerprint, a pinned gateway still prompts and passes the failure; an unpinned
    // one fails, using TLS_HANDSHAKE_FAILED when the probe gave no reason.
    fingerprint == null ->
      if (storedFingerprintSha256 != null) {
        GatewayTlsTrustDecision.PromptRequired(null, storedFingerprintSha256, result.failure)
      } else {
        GatewayTlsTrustDecision.Failed(result.failure ?: GatewayTlsProbeFailure.TLS_HANDSHAKE_FAILED)
      }
    fingerprint.equals(storedFingerprintSha256, ignoreCase = true) -> GatewayTlsTrustDecision.PinnedTrust(fingerprint)
    storedFingerprintSha256 == null && result.systemTrusted -> GatewayTlsTrustDecision.SystemTrusted
    else -> GatewayTlsTrustDecision.PromptRequired(fingerprint, storedFingerprintSha256, systemTrustAvailable = result.systemTrusted)
  }
}

/** Trusts exactly the server certificate with [fingerprintSha256] (the PinnedTrust decision). */
internal class PinnedCertificateTrustManager(
  private val fingerprintSha256: String,
) : X509TrustManager {
  /**
   * Only the leaf is checked; an empty chain or a different fingerprint throws, which fails the
   * handshake.
   */
  override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
    if (chain.isEmpty() || !sha256Hex(chain[0].encoded).equals(fingerprintSha256, ignoreCase = true)) {
      throw CertificateException("Gateway certificate does not match the pinned fingerprint")
    }
  }

  override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException("not a server")

  override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/**
 * Accepts every server chain and keeps a copy of the last one and its auth type, which are read
 * after the handshake returns.
 */
private class ChainRecorder : X509TrustManager {
  @Volatile var chain: Array<X509Certificate>? = null
  @Volatile var authType: String = "RSA"

  override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
    this.chain = arrayOf(*chain)
    this.authType = authType
  }

  override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException("not a server")

  override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/**
 * Passing a null KeyStore to init selects the platform's default trust anchors; first throws when
 * no X509TrustManager exists.
 */
private fun systemTrustManager(): X509TrustManager =
  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    .apply { init(null as KeyStore?) }
    .trustManagers
    .filterIsInstance<X509TrustManager>()
    .first()

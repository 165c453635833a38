package ai.openclaw.app.ui.image

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

/**
 * Follows no redirect itself (SafeWebFetcher checks each hop) and connects to public addresses
 * only: IP literals are checked by [isPubliclyRoutableHost], names by [PublicAddressDns].
 */
internal val safePublicHttpClient: OkHttpClient =
  OkHttpClient.Builder()
    .dns(PublicAddressDns())
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

/** Resolves through [delegate] and keeps the publicly routable addresses; a name with none fails. */
internal class PublicAddressDns(private val delegate: Dns = Dns.SYSTEM) : Dns {
  override fun lookup(hostname: String): List<InetAddress> =
    delegate.lookup(hostname).filter { it.isPubliclyRoutable() }.ifEmpty {
      throw UnknownHostException("$hostname has no public address")
    }
}

/** False for localhost names and for IP literals outside the public unicast space. */
internal fun HttpUrl.isPubliclyRoutableHost(): Boolean {
  if (host == "localhost" || host.endsWith(".localhost")) return false
  // HttpUrl keeps IPv6 literals without brackets and IPv4 literals in dotted form; InetAddress
  // parses both without a lookup.
  val literal = host.contains(':') || IPV4_LITERAL.matches(host)
  return !literal || InetAddress.getByName(host).isPubliclyRoutable()
}

private val IPV4_LITERAL = Regex("""\d{1,3}(\.\d{1,3}){3}""")

private fun InetAddress.isPubliclyRoutable(): Boolean {
  if (isAnyLocalAddress || isLoopbackAddress || isLinkLocalAddress || isSiteLocalAddress || isMulticastAddress) {
    return false
  }
  val b = address.map { it.toInt() and 0xFF }
  return when (this) {
    is Inet4Address ->
      b[0] != 0 && // this network
        !(b[0] == 100 && b[1] in 64..127) && // shared address space (carrier NAT)
        !(b[0] == 192 && b[1] == 0 && b[2] == 0) && // protocol assignments
        !(b[0] == 198 && b[1] in 18..19) && // benchmarking
        b[0] < 240 // reserved and broadcast
    is Inet6Address -> (b[0] and 0xFE) != 0xFC // unique local
    else -> false
  }
}

/**
 * Runs the blocking [block] of this call and cancels the call when the coroutine is cancelled. A
 * result that comes back after the cancellation goes to [onLateResult]; an I/O failure gives null.
 */
internal suspend fun <T> Call.readCancellable(onLateResult: (T) -> Unit = {}, block: () -> T): T? =
  suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    val result =
      try {
        block()
      } catch (e: IOException) {
        null
      }
    cont.resume(result) { _, value, _ -> value?.let(onLateResult) }
  }

/** The redirect target of [location] against [currentUrl], or null when it is missing or refused. */
internal fun resolveRedirect(currentUrl: HttpUrl, location: String?, hostPolicy: (HttpUrl) -> Boolean): HttpUrl? =
  location?.let(currentUrl::resolve)?.takeIf(hostPolicy)

/**
 * Reads at most [maxBytes]. A longer body is cut there, or refused (null) when [rejectOversized];
 * a declared length over the cap is refused before reading.
 */
internal fun ResponseBody.readBody(maxBytes: Int, rejectOversized: Boolean): ByteArray? {
  if (rejectOversized && contentLength() > maxBytes) return null
  val source = source()
  val oversized = source.request(maxBytes.toLong() + 1)
  return when {
    !oversized -> source.readByteArray()
    rejectOversized -> null
    else -> source.readByteArray(maxBytes.toLong())
  }
}

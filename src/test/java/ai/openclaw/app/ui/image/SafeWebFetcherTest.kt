package ai.openclaw.app.ui.image

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SafeWebFetcherTest {
  private val server = MockWebServer().apply { start() }
  private val loopback = listOf(InetAddress.getLoopbackAddress())
  // A public-looking name stands for the public network: the test's DNS points it at the server.
  private val publicBase = "http://images.example.com:${server.port}"
  /**
   * The replacement resolver returns loopback for every name, so the public name reaches the
   * server.
   */
  private val fetcher = SafeWebFetcher(safePublicHttpClient.newBuilder().dns { loopback }.build())

  @After fun close() = server.close()

  private fun fetch(url: String, via: SafeWebFetcher = fetcher) =
    runBlocking { via.fetch(url, "image/*", setOf("image/png"), maxBytes = 16, rejectOversizedBody = true) }

  private fun redirect(to: String) = MockResponse.Builder().code(302).addHeader("Location", to).build()

  private fun png(body: String) = MockResponse.Builder().addHeader("Content-Type", "image/png").body(body).build()

  @Test
  fun followsRedirectsWithinTheCapToPublicHostsOnly() {
    server.enqueue(redirect("/a"))
    server.enqueue(redirect("/b"))
    server.enqueue(png("picture"))
    val body = fetch("$publicBase/start")!!
    assertEquals("picture", body.bytes.decodeToString())
    // Two redirects are followed, and the result's url is the last hop, /b.
    assertEquals("$publicBase/b", body.url.toString())

    // Four redirects in a row exceed the cap. Together with the private redirect and the 17-byte
    // body, nine requests reach the server: 3 + 4 + 1 + 1.
    repeat(4) { server.enqueue(redirect("/again$it")) }
    assertNull(fetch("$publicBase/loop"))
    server.enqueue(redirect("http://192.168.1.10/private"))
    assertNull(fetch("$publicBase/to-private"))
    server.enqueue(png("x".repeat(17)))
    assertNull(fetch("$publicBase/oversized"))
    assertEquals(9, server.requestCount)

    // Literal loopback and private addresses are refused without any request, as the count staying
    // at nine shows.
    assertNull(fetch("http://127.0.0.1:${server.port}/direct"))
    assertNull(fetch("http://10.1.2.3/direct"))
    // The default client's DNS filter refuses a name that resolves to a private address.
    val filtered = SafeWebFetcher(safePublicHttpClient.newBuilder().dns(PublicAddressDns { loopback }).build())
    assertNull(fetch("$publicBase/resolved", filtered))
    assertEquals(9, server.requestCount)
  }
}

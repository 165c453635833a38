/*
 * Checks that WearMessage.decode reports a separate failure reason for each envelope rule it
 * breaks: nesting depth, version, field contents and total size.
 */
package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WearDecodeFailureReason
import ai.openclaw.wear.shared.WearDecodeResult
import ai.openclaw.wear.shared.WearMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WearMessageDecodeTest {
  private fun decode(text: String) = WearMessage.decode(text.encodeToByteArray())

  /**
   * The cast throws ClassCastException, failing the test, if decoding succeeds instead.
   */
  private fun failure(text: String) = (decode(text) as WearDecodeResult.Failure).reason

  @Test
  fun theEnvelopeRulesTellEachFailure() {
    val nested = "[".repeat(40) + "]".repeat(40)
    // Forty arrays inside the params object go deeper than decode accepts.
    assertEquals(WearDecodeFailureReason.TooDeep, failure("""{"version":1,"id":"a","method":"m","params":{"x":$nested}}"""))
    // Brackets inside strings are text, not nesting.
    assertTrue(decode("""{"version":1,"id":"a","method":"m","params":{"x":"${"[".repeat(40)}\"{"}}""") is WearDecodeResult.Success)
    assertEquals(WearDecodeFailureReason.UnsupportedVersion, failure("""{"version":2,"id":"a","method":"m"}"""))
    assertEquals(WearDecodeFailureReason.InvalidEnvelope, failure("""{"version":1,"id":"","method":"m"}"""))
    // A request's method together with a response's ok field is rejected as an invalid envelope.
    assertEquals(WearDecodeFailureReason.InvalidEnvelope, failure("""{"version":1,"id":"a","method":"m","ok":true}"""))
    // The input is zeros rather than JSON, yet the reason is TooLarge, so size is judged before
    // syntax.
    assertEquals(WearDecodeFailureReason.TooLarge, (WearMessage.decode(ByteArray(100_000)) as WearDecodeResult.Failure).reason)
  }
}

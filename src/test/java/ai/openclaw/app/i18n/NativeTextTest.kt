/*
 * Checks that native text resolves: templates substitute their arguments, even when the template
 * is not a known text, plain strings come back unchanged, and a composite joins its resolved parts
 * with its separator.
 */
package ai.openclaw.app.i18n

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeTextTest {
  @Test
  fun resolvesMappedTextsWithTheirArgumentsAndUnmappedTextsAsGiven() {
    assertEquals("Start failed: no microphone", nativeText("Start failed: \$message", "no microphone").resolveNativeText())
    assertEquals("Listening", "Listening".nativeText().resolveNativeText())
    assertEquals("Not a known text: 3", nativeString("Not a known text: \$count", 3))
    assertEquals(
      "Listening · as is",
      NativeText.Composite(listOf(nativeText("Listening"), verbatimText("as is")), " · ").resolveNativeText(),
    )
  }
}

/*
 * Pairs the input and output streams that a transport opens for one channel.
 */
package ai.openclaw.app.wear

import java.io.InputStream
import java.io.OutputStream

data class WearRealtimeChannelResources(
  val input: InputStream,
  val output: OutputStream,
)

/*
 * Pairs a channel of nullable byte-array messages with a mutable count of retained audio bytes.
 */
package ai.openclaw.app.wear

import kotlinx.coroutines.channels.Channel

internal class WearRealtimeOutputQueue(
  val messages: Channel<ByteArray?>,
  var retainedAudioBytes: Int = 0,
)

/*
 * Releases the opening slot for a channel's node while holding the registry's lifecycle mutex.
 */
package ai.openclaw.app.wear

import com.google.android.gms.wearable.ChannelClient
import kotlinx.coroutines.sync.withLock

internal suspend fun WearRealtimeChannelRegistry.releaseOpeningSlot(
  channel: ChannelClient.Channel,
) {
  lifecycleMutex.withLock {
    releaseOpeningSlotLocked(channel.nodeId)
  }
}

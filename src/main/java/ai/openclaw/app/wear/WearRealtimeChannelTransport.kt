/*
 * Turns a Wearable channel into a stream pair and later closes it, taking back the pair that open
 * returned.
 */
package ai.openclaw.app.wear

import com.google.android.gms.wearable.ChannelClient

interface WearRealtimeChannelTransport {
  suspend fun open(channel: ChannelClient.Channel): WearRealtimeChannelResources

  suspend fun close(
    channel: ChannelClient.Channel,
    resources: WearRealtimeChannelResources,
  )
}

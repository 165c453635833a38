/*
 * Routes Wear OS data-layer events into the app: request-path messages go to the proxy bridge, and
 * opened channels are handed to the realtime channel registry with audio and stop callbacks on the
 * background runtime.
 */
package ai.openclaw.app.wear

import ai.openclaw.app.NodeApp
import ai.openclaw.wear.shared.WEAR_REQUEST_PATH
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.runBlocking

class WearProxyListenerService : WearableListenerService() {
  override fun onMessageReceived(messageEvent: MessageEvent) {
    if (messageEvent.path != WEAR_REQUEST_PATH) return
    val app = application as? NodeApp ?: return
    // runBlocking keeps this callback from returning until the bridge has handled the message.
    runBlocking { app.wearProxyBridge.handleMessage(messageEvent.sourceNodeId, messageEvent.data) }
  }

  override fun onChannelOpened(channel: ChannelClient.Channel) {
    val app = application as? NodeApp ?: return
    app.wearRealtimeChannels.accept(
      channel = channel,
      appendAudio = { owner, payload -> app.ensureBackgroundRuntime().appendWearRealtimeAudio(owner, payload) },
      stopAttempt = { owner -> app.ensureBackgroundRuntime().stopWearRealtimeTalk(owner) },
    )
  }
}

package ai.openclaw.app.wear

import android.content.Context
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable

/** The Play services Wearable data layer clients the phone talks to its watches through. */
class WearableClients(
  val messages: MessageClient,
  val nodes: NodeClient,
  val channels: ChannelClient,
) {
  companion object {
    fun of(context: Context) =
      WearableClients(Wearable.getMessageClient(context), Wearable.getNodeClient(context), Wearable.getChannelClient(context))
  }
}

class MessageClientWearMessageSender(private val client: MessageClient) : WearMessageSender {
  override suspend fun send(nodeId: String, path: String, data: ByteArray) {
    client.sendMessage(nodeId, path, data).awaitWearTask()
  }
}

/** The watches are the nodes connected to this phone. */
class NodeClientWearPeerResolver(private val client: NodeClient) : WearPeerResolver {
  override suspend fun reachableWatchNodeIds(): Set<String> = client.connectedNodes.awaitWearTask().map { it.id }.toSet()
}

class ChannelClientWearRealtimeChannelTransport(private val client: ChannelClient) : WearRealtimeChannelTransport {
  override suspend fun open(channel: ChannelClient.Channel): WearRealtimeChannelResources {
    val input = client.getInputStream(channel).awaitWearTask()
    val output =
      try {
        client.getOutputStream(channel).awaitWearTask()
      } catch (err: Throwable) {
        input.closeQuietly()
        throw err
      }
    return WearRealtimeChannelResources(input, output)
  }

  override suspend fun close(channel: ChannelClient.Channel, resources: WearRealtimeChannelResources) {
    resources.input.closeQuietly()
    resources.output.closeQuietly()
    client.close(channel).awaitWearTask()
  }
}

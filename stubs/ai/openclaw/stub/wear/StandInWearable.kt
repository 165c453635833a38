// Stands in for the Play services Wearable data layer and a paired watch on it (a device service
// that Robolectric does not have): it delivers the watch's messages and opened channels to the
// app's listener service, serves the phone's MessageClient, NodeClient and ChannelClient calls, and
// records what the phone sends back.
package ai.openclaw.stub.wear

import ai.openclaw.app.wear.WearableClients
import android.content.Context
import android.net.Uri
import android.os.Parcel
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.WearableListenerService
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** One watch ([watchNodeId]) connected to the phone. */
class StandInWearable(context: Context, val watchNodeId: String = "watch-1") {
  class SentMessage(val nodeId: String, val path: String, val data: ByteArray)

  /** A channel the watch opened: the watch writes to [output] and reads the phone's frames from [input]. */
  inner class WatchChannel internal constructor(private val path: String) : ChannelClient.Channel {
    private val toPhone = Pipe.open()
    private val toWatch = Pipe.open()
    val output: OutputStream = Channels.newOutputStream(toPhone.sink())
    val input: InputStream = Channels.newInputStream(toWatch.source())
    internal val phoneInput: InputStream = Channels.newInputStream(toPhone.source())
    internal val phoneOutput: OutputStream = Channels.newOutputStream(toWatch.sink())
    /** True once the phone closed the channel. */
    @Volatile var closedByPhone = false

    override fun getNodeId(): String = watchNodeId

    override fun getPath(): String = path

    override fun describeContents(): Int = 0

    /**
     * Writes nothing to the parcel, unlike the Play services channel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = Unit
  }

  /** The messages the phone sent, oldest first. */
  val sent: MutableList<SentMessage> = CopyOnWriteArrayList()
  private val requestIds = AtomicInteger()

  val clients = WearableClients(Messages(context), Nodes(context), ChannelStreams(context))

  fun deliverMessage(service: WearableListenerService, path: String, data: ByteArray) =
    service.onMessageReceived(StandInMessageEvent(watchNodeId, path, data, requestIds.incrementAndGet()))

  fun openChannel(service: WearableListenerService, path: String): WatchChannel =
    WatchChannel(path).also(service::onChannelOpened)

  private class StandInMessageEvent(
    private val sourceNodeId: String,
    private val path: String,
    private val data: ByteArray,
    private val requestId: Int,
  ) : MessageEvent {
    override fun getRequestId() = requestId
    override fun getPath() = path
    override fun getSourceNodeId() = sourceNodeId
    override fun getData() = data
  }

  private inner class Messages(context: Context) : MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
      // A node other than watchNodeId fails the task with IllegalStateException, where the Play
      // services client reports an ApiException; null data is recorded as an empty array.
      if (nodeId != watchNodeId) return Tasks.forException(IllegalStateException("Node $nodeId is not connected"))
      sent += SentMessage(nodeId, path, data ?: ByteArray(0))
      return Tasks.forResult(requestIds.incrementAndGet())
    }

    override fun addListener(listener: OnMessageReceivedListener): Task<Void> = unsupported()
    override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filterType: Int): Task<Void> = unsupported()
    override fun addRpcService(service: RpcService, path: String): Task<Void> = unsupported()
    override fun addRpcService(service: RpcService, path: String, nodeId: String): Task<Void> = unsupported()
    override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = unsupported()
    override fun removeRpcService(service: RpcService): Task<Boolean> = unsupported()
    override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = unsupported()
  }

  private inner class Nodes(context: Context) : NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    /**
     * Always the one watch, reported as nearby, with no change of connection state.
     */
    override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(listOf(WatchNode()))
    override fun getLocalNode(): Task<Node> = unsupported()
    override fun getCompanionPackageForNode(nodeId: String): Task<String> = unsupported()
    override fun getNodeId(address: String): Task<String> = unsupported()
  }

  private inner class WatchNode : Node {
    override fun getDisplayName() = "Watch"
    override fun getId() = watchNodeId
    override fun isNearby() = true
  }

  private inner class ChannelStreams(context: Context) : ChannelClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    override fun getInputStream(channel: Channel): Task<InputStream> = Tasks.forResult((channel as WatchChannel).phoneInput)
    override fun getOutputStream(channel: Channel): Task<OutputStream> = Tasks.forResult((channel as WatchChannel).phoneOutput)

    override fun close(channel: Channel): Task<Void> {
      (channel as WatchChannel).closedByPhone = true
      runCatching { channel.phoneInput.close() }
      runCatching { channel.phoneOutput.close() }
      return Tasks.forResult(null)
    }

    /**
     * The errorCode is ignored; this closes just as close(channel) does.
     */
    override fun close(channel: Channel, errorCode: Int): Task<Void> = close(channel)
    override fun openChannel(nodeId: String, path: String): Task<Channel> = unsupported()
    override fun receiveFile(channel: Channel, uri: Uri, append: Boolean): Task<Void> = unsupported()
    override fun registerChannelCallback(callback: ChannelCallback): Task<Void> = unsupported()
    override fun registerChannelCallback(channel: Channel, callback: ChannelCallback): Task<Void> = unsupported()
    override fun sendFile(channel: Channel, uri: Uri): Task<Void> = unsupported()
    override fun sendFile(channel: Channel, uri: Uri, startOffset: Long, length: Long): Task<Void> = unsupported()
    override fun unregisterChannelCallback(callback: ChannelCallback): Task<Boolean> = unsupported()
    override fun unregisterChannelCallback(channel: Channel, callback: ChannelCallback): Task<Boolean> = unsupported()
  }

  /**
   * Every client method routed here fails its task with UnsupportedOperationException, whereas the
   * Play services clients carry these calls out.
   */
  private fun <T> unsupported(): Task<T> = Tasks.forException(UnsupportedOperationException("not served by the stand-in data layer"))
}

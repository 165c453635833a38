/*
 * Suspending contract for delivering a byte payload to one node under a message path.
 */
package ai.openclaw.app.wear

interface WearMessageSender {
  suspend fun send(nodeId: String, path: String, data: ByteArray)
}

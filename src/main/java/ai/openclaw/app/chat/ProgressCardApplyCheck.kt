/*
 * Reports, each time it is called, whether the controller still treats the captured generation,
 * session, agent and scope as current.
 */
package ai.openclaw.app.chat

internal class ProgressCardApplyCheck(
  private val generation: Long,
  private val controller: ChatController,
  private val sessionKey: String,
  private val agentId: String,
  private val gatewayScope: ChatCacheScope,
) {

  operator fun invoke(): Boolean = controller.refreshProgressCardIsCurrent(generation, sessionKey, agentId, gatewayScope)
}

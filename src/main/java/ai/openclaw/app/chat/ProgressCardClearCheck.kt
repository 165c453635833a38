/*
 * True only while the controller accepts the stored progress-card generation, session key, agent
 * ID and gateway scope as current.
 */
package ai.openclaw.app.chat

internal class ProgressCardClearCheck(
  private val generation: Long,
  private val controller: ChatController,
  private val sessionKey: String,
  private val agentId: String,
  private val gatewayScope: ChatCacheScope,
) {

  operator fun invoke(): Boolean =
      controller.refreshProgressCardIsCurrent(generation, sessionKey, agentId, gatewayScope)
}

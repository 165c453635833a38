/*
 * Each call asks the controller again whether this captured progress-card generation, session,
 * agent and gateway scope are still the current ones.
 */
package ai.openclaw.app.chat

internal class ProgressCardRequestCheck(
  private val generation: Long,
  private val controller: ChatController,
  private val sessionKey: String,
  private val agentId: String,
  private val gatewayScope: ChatCacheScope,
) {

  operator fun invoke(): Boolean =
      controller.refreshProgressCardIsCurrent(generation, sessionKey, agentId, gatewayScope)
}

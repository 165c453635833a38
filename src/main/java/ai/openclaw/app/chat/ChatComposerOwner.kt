package ai.openclaw.app.chat

/** Which composer a draft, share or media lease belongs to: one session of one agent on one gateway. */
data class ChatComposerOwner(
  val gatewayId: String,
  val agentId: String,
  val sessionKey: String,
)

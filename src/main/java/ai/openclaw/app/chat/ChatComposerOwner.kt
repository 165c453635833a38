package ai.openclaw.app.chat

/** Which composer a draft, share or media lease belongs to: one session of one agent on one gateway. */
data class ChatComposerOwner(
  val gatewayId: String,
  val agentId: String,
  val sessionKey: String,
)

private const val OWNER_CHECKPOINT_FORMAT = "chat-composer-owner"
private const val OWNER_CHECKPOINT_VERSION = 1

/** The owner as five bundle-safe values: a format tag, its version, then the gateway, agent and session. */
internal fun ChatComposerOwner.toCheckpointValues(): List<Any> =
  listOf(OWNER_CHECKPOINT_FORMAT, OWNER_CHECKPOINT_VERSION, gatewayId, agentId, sessionKey)

/** The owner [toCheckpointValues] saved, or null for an empty or foreign list. */
internal fun chatComposerOwnerFromCheckpointValues(values: List<Any>): ChatComposerOwner? {
  if (values.size != 5 || values[0] != OWNER_CHECKPOINT_FORMAT || values[1] != OWNER_CHECKPOINT_VERSION) return null
  val (gatewayId, agentId, sessionKey) = values.drop(2).map { it as? String ?: return null }
  return ChatComposerOwner(gatewayId, agentId, sessionKey)
}

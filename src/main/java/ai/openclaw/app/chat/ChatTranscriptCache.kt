/*
 * Declares suspend operations that cache chat data per gateway: a last default agent id, each
 * agent's session list and each session's message transcript. A whole gateway can also be cleared
 * at once.
 */
package ai.openclaw.app.chat

interface ChatTranscriptCache {
  suspend fun loadLastDefaultAgentId(gatewayId: String): String?
  suspend fun saveLastDefaultAgentId(gatewayId: String, agentId: String?)
  suspend fun loadSessions(gatewayId: String, agentId: String): List<ChatSessionEntry>
  suspend fun saveSessions(gatewayId: String, agentId: String, sessions: List<ChatSessionEntry>, retainedSessionKey: String? = null)
  suspend fun deleteSession(gatewayId: String, agentId: String, sessionKey: String)
  /**
   * The nullable result lets a caller tell a missing transcript from an empty one.
   */
  suspend fun loadTranscript(gatewayId: String, agentId: String, sessionKey: String): List<ChatMessage>?
  suspend fun saveTranscript(gatewayId: String, agentId: String, sessionKey: String, messages: List<ChatMessage>, sessionInfo: ChatSessionEntry? = null)
  suspend fun clearGateway(gatewayId: String)
}

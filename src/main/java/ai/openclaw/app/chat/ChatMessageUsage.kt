/*
 * Serializable, optional usage counts for a chat message, each defaulting to null when absent.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageUsage(
  val input: Long? = null,
  val output: Long? = null,
  val cacheRead: Long? = null,
  val cacheWrite: Long? = null,
)

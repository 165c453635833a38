/*
 * Snapshot of a progress card: revision, update time, optional markdown and plan steps.
 */
package ai.openclaw.app.chat

data class ChatProgressCard(
  val revision: Int,
  val updatedAt: Long,
  val markdown: String?,
  val steps: List<ChatPlanStep>,
)

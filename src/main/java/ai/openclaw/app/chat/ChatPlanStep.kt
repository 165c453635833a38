/*
 * Pairs one plan step's text with its progress status.
 */
package ai.openclaw.app.chat

data class ChatPlanStep(
  val step: String,
  val status: ChatPlanStepStatus,
)

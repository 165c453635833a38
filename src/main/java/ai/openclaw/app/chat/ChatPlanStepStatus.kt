/*
 * The three progress states a plan step can report.
 */
package ai.openclaw.app.chat

enum class ChatPlanStepStatus {
  Pending,
  InProgress,
  Completed,
}

/*
 * Three possible results, with Unknown kept apart from a definite NotAdmitted.
 */
package ai.openclaw.app

enum class ConversationNotificationReplyOutcome {
  Admitted,
  NotAdmitted,
  Unknown,
}

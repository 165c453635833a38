/*
 * Carries display data for a completed tool result; its three text fields are nullable.
 */
package ai.openclaw.app.ui.chat

internal data class CompletedToolResultPresentation(
  val expandable: Boolean,
  val output: String?,
  val outputLabel: String?,
  val outcome: String?,
)

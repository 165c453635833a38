/*
 * An immutable value pairing a run identifier with its text.
 */
package ai.openclaw.app.chat

data class ChatInFlightRun(val runId: String, val text: String)

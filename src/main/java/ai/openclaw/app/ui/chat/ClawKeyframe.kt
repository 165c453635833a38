/*
 * Pairs a phase with the float value at that phase.
 */
package ai.openclaw.app.ui.chat

private data class ClawKeyframe(val phase: Float, val value: Float)

/*
 * Pairs a phase with the float value at that phase.
 */
package ai.openclaw.app.ui.chat

internal data class ClawKeyframe(val phase: Float, val value: Float)

internal val easeOut = androidx.compose.animation.core.CubicBezierEasing(0f, 0f, 0.58f, 1f)

/*
 * Pairs a phase with the float value at that phase.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.animation.core.CubicBezierEasing

internal data class ClawKeyframe(val phase: Float, val value: Float)

internal val easeOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/*
 * Groups keyframe lists for one claw pose: the jaw track is required, other channels may be null,
 * and scale easing defaults to easeOut.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.animation.core.CubicBezierEasing

private data class ClawPoseFrames(
  val jaw: List<ClawKeyframe>,
  val rotation: List<ClawKeyframe>? = null,
  val x: List<ClawKeyframe>? = null,
  val y: List<ClawKeyframe>? = null,
  val scale: List<ClawKeyframe>? = null,
  val scaleEasing: CubicBezierEasing = easeOut,
  val powAlpha: List<ClawKeyframe>? = null,
  val powScale: List<ClawKeyframe>? = null,
)

package ai.openclaw.app.ui.chat

/**
 * Pose values for the WorkingClaw avatar. Every field is a single value; the defaults describe the
 * pose used when no override is given.
 */
internal data class WorkingClawPose(
  val rotationZ: Float = 0f,
  val rotationY: Float = 0f,
  val translationXDp: Float = 0f,
  val translationYDp: Float = 0f,
  val scale: Float = 1f,
  val jawRotation: Float = -10f,
  val powAlpha: Float = 0f,
  val powScale: Float = 0.4f,
)

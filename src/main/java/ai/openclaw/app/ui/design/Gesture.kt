package ai.openclaw.app.ui.design

/** Authored full gestures with their durations in seconds. */
enum class Gesture(val durationSeconds: Double) {
  /**
   * Durations span from ClawSnap at 0.6 to Celebrate at 2.4 seconds.
   */
  Wave(1.5),
  Hop(0.7),
  Celebrate(2.4),
  Sigh(1.8),
  Yawn(2.0),
  ClawSnap(0.6),
  DonHardHat(1.0),
  WipeBrow(2.0),
}

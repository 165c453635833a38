package ai.openclaw.app.ui.design

/** Mood axis (the face). */
enum class MascotMood {
  /**
   * A value selects exactly one mood; Idle has ordinal 0.
   */
  Idle,
  Curious,
  Thinking,
  Working,
  Happy,
  Celebrating,
  Sad,
  Sleepy,
  Attentive,
}

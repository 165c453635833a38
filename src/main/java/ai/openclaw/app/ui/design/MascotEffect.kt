package ai.openclaw.app.ui.design

/** Effects attached to the mascot. */
enum class MascotEffect {
  /**
   * None stands for no effect; a value holds exactly one effect.
   */
  None,
  Sparkles,
  Zzz,
  Sparks,
  Sweat,
}

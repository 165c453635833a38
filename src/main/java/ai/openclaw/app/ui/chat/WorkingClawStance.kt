package ai.openclaw.app.ui.chat

/**
 * The roster of named stances for the avatar. [weight] is the stance's relative weight and
 * [cycleMs] the length of its cycle in milliseconds.
 */
internal enum class WorkingClawStance(val weight: Int, val cycleMs: Long = 2_400L) {
  /**
   * Weights total 100, so each reads as a percentage; Default alone takes 55 of 100.
   */
  Default(55),
  Southpaw(18),
  Flurry(5, cycleMs = 1_300L),
  Spin(4, cycleMs = 3_600L),
  Shadowbox(3),
  Backflip(2),
  Zen(2, cycleMs = 6_000L),
  Drummer(2, cycleMs = 1_200L),
  Peekaboo(2),
  NodOff(2, cycleMs = 3_600L),
  Curious(2),
  OmNom(2),
  FakeOut(1),
}

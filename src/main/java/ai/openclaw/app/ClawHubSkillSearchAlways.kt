/*
 * Private predicate object whose invoke always returns true.
 */
package ai.openclaw.app

private object ClawHubSkillSearchAlways : () -> Boolean {
  override fun invoke(): Boolean = true
}

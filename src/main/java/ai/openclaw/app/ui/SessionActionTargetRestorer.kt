package ai.openclaw.app.ui

/**
 * Turns a saved list of strings back into a session action target, or null.
 */
internal object SessionActionTargetRestorer : (List<String>) -> SessionActionTarget? {
  override fun invoke(value: List<String>): SessionActionTarget? = sessionActionTargetFromSavedState(value)
}

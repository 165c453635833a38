package ai.openclaw.app

/** What became of a request to make a gateway the current target. */
sealed interface GatewayTargetSelection {
  /** The gateway is the target; [isCurrent] stays true while nothing newer replaced it. */
  class Selected(private val current: () -> Boolean) : GatewayTargetSelection {
    fun isCurrent(): Boolean = current()
  }

  /** No saved gateway answers to the request. */
  data object Unavailable : GatewayTargetSelection

  /** A newer connection operation took over before this one could select. */
  data object Retired : GatewayTargetSelection
}

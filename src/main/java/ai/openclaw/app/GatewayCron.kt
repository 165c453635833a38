package ai.openclaw.app

import ai.openclaw.app.i18n.NativeText

/** An action the user runs on one gateway cron job. */
enum class GatewayCronAction {
  Run,
  Enable,
  Disable,
  Delete,
  /** Saves an edited payload. */
  Update,
}

enum class GatewayCronNoticeKind {
  Success,
  Info,
  Error,
}

/** The gateway data a request belongs to: the data generation and the endpoint it was read from. */
data class GatewayDataScope(val generation: Long, val stableId: String?)

/** What a finished cron action tells the screen; [refresh] reloads the job list afterwards. */
data class CronActionResult(val refresh: Boolean, val message: NativeText, val kind: GatewayCronNoticeKind)

sealed interface GatewayCronActionState {
  data object Idle : GatewayCronActionState

  data class Running(val jobId: String, val action: GatewayCronAction) : GatewayCronActionState

  /** The outcome of an action on [jobId]; [clearsSelection] when the job is gone. */
  data class Notice(
    val jobId: String,
    val message: NativeText,
    val kind: GatewayCronNoticeKind,
    val clearsSelection: Boolean = false,
  ) : GatewayCronActionState
}

/** One cron job of the gateway, as its list shows it. */
data class GatewayCronJob(
  val id: String,
  val name: String,
  val enabled: Boolean,
  val schedule: String?,
  val nextRunAtMs: Long?,
  /** What the job does when it runs, as its page edits it; null for a kind the app does not know. */
  val payload: GatewayCronPayloadEdit? = null,
)

/*
 * Maps each reason a cron run can be skipped to user-facing text.
 */
package ai.openclaw.app

import ai.openclaw.app.i18n.NativeText
import ai.openclaw.app.i18n.nativeText
import ai.openclaw.app.i18n.resolveNativeText

enum class GatewayCronRunSkipReason(val messageText: NativeText) {
  NotDue(nativeText("Automation is not due yet.")),
  AlreadyRunning(nativeText("Automation is already running.")),
  RestartRecoveryPending(nativeText("Gateway restart recovery is still in progress.")),
  InvalidSpec(nativeText("Automation has an invalid configuration.")),
  Stopped(nativeText("Cron scheduler is stopped.")),
  ;

  /**
   * Resolved from messageText on every read rather than stored, so each access gets whatever
   * resolveNativeText returns at that moment.
   */
  val message: String
    get() = messageText.resolveNativeText()
}

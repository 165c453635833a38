/*
 * Runs one cron action for a job, turns its result or any failure into a notice, and publishes
 * that notice only if the gateway scope it started under is still current.
 */
package ai.openclaw.app

import ai.openclaw.app.i18n.nativeText
import ai.openclaw.app.i18n.verbatimText
import java.util.concurrent.CancellationException

internal suspend fun NodeRuntime.runCronAction(
  perform: suspend (GatewayDataScope, String) -> CronActionResult,
  actionScope: GatewayDataScope,
  jobId: String,
  action: GatewayCronAction,
) {
  var shouldClearSelectedJob = false
  val notice =
    try {
      val result = perform(actionScope, jobId)
      shouldClearSelectedJob = action == GatewayCronAction.Delete
      if (shouldClearSelectedJob) {
        clearDeletedCronSelection(jobId)
      }
      if (result.refresh) {
        refreshCronFromGateway()
        // A deleted job is gone, so only other actions reload the selected job.
        if (!shouldClearSelectedJob) {
          reloadCronJobIfSelected(jobId)
        }
      }
      GatewayCronActionState.Notice(jobId, result.message, result.kind, shouldClearSelectedJob)
    } catch (e: CancellationException) {
      throw e
    } catch (err: Throwable) {
      val detail = err.message?.trim()?.takeIf(String::isNotEmpty)
      GatewayCronActionState.Notice(
        jobId,
        detail?.let(::verbatimText) ?: nativeText("Cron action failed."),
        GatewayCronNoticeKind.Error,
      )
    } finally {
      // This unlocks on every path, so the caller must already hold cronActionMutex.
      cronActionMutex.unlock()
    }
  synchronized(gatewayDataScopeLock) {
    // A reconnect or scope change during the action makes the notice stale, so it is dropped.
    if (actionScope.generation == gatewayDataGeneration &&
      actionScope.stableId == connectedEndpoint?.stableId
    ) {
      _cronActionState.value = notice
    }
  }
}

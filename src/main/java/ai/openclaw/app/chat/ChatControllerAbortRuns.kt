/*
 * Sends a chat.abort request for each run id in turn, scoped to the snapshot's session key, owner
 * agent and gateway, and shows a localized error when a request fails.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.i18n.nativeText
import ai.openclaw.app.i18n.verbatimText

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonPrimitive

internal suspend fun ChatController.abortRuns(
  runIds: List<String>,
  snapshot: ChatController.SessionActionSnapshot,
) {
  for (runId in runIds) {
    // A failure on one run is only reported, so the loop still tries to abort the remaining run
    // ids.
    try {
      val params =
        sessionRequestParams(
          sessionKey = snapshot.sessionKey,
          ownerAgentId = snapshot.ownerAgentId,
        ) {
          put("runId", JsonPrimitive(runId))
        }
      requestGatewayBound(snapshot.gatewayScope?.gatewayId, "chat.abort", params.toString())
    } catch (err: CancellationException) {
      // Cancellation is rethrown so that coroutine cancellation ends the loop instead of being
      // shown as an abort error.
      throw err
    } catch (err: Throwable) {
      // Only report the failure if the session action is still the current one.
      synchronized(gatewayScopeApplyLock) {
        if (isCurrentSessionAction(snapshot)) {
          updateLocalizedErrorText(
            err.message?.verbatimText()
              ?: "Could not stop the response. Refresh and try again.".nativeText(),
          )
        }
      }
    }
  }
}

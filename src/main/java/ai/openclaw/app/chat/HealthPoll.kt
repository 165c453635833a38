/*
 * Sends one health request to the gateway, applies the result to the chat controller, and may then
 * start metadata and session-list reads. The Ref cells are shared with the caller. Currency checks
 * therefore see the latest refresh, cache scope, selection and agent revision, not values fixed at
 * construction. Checks and writes that must agree with other gateway updates run under
 * controller.gatewayScopeApplyLock.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewaySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref

internal class HealthPoll(
  private val shouldPoll: Ref.BooleanRef,
  private val controller: ChatController,
  private val lease: GatewaySession.RequestLease?,
  private val refresh: Ref.ObjectRef<ChatController.HealthRefresh>,
  private val requestCacheScope: Ref.ObjectRef<ChatCacheScope?>,
  private val sessionKey: String,
  private val selection: Ref.ObjectRef<ChatController.SessionActionSnapshot?>,
  private val defaultAgentRevision: Ref.ObjectRef<Long?>,
  private val historyGeneration: Long?,
) {

  suspend operator fun CoroutineScope.invoke() {
    try {
      kotlin.coroutines.coroutineContext.ensureActive()
      // Stays null when no request is sent; true or false then decides what the publish block
      // writes to health state.
      var poll: Boolean? = null
      if (shouldPoll.element) {
        try {
          val claimedLease = lease ?: throw GatewayRequestNotEnqueued("not connected")
          claimedLease.request("health", null) {
            // Checked under the lock just before enqueuing, so a superseded refresh throws here
            // and the catch below records it as a failed poll.
            synchronized(controller.gatewayScopeApplyLock) {
              if (!controller.pollHealthIfNeededIsCurrent(refresh, requestCacheScope, sessionKey, selection, defaultAgentRevision)) {
                throw GatewayRequestNotEnqueued("chat refresh superseded")
              }
              it()
            }
          }
          kotlin.coroutines.coroutineContext.ensureActive()
          poll = true
        } catch (err: Throwable) {
          // Coroutine cancellation propagates; any other failure, including a missing lease, marks
          // health as not OK.
          if (err is CancellationException) throw err
          poll = false
        }
      }
      var pollResultApplied = false
      // With poll still null the block only clears the pending refresh and leaves health
      // untouched. It still sets pollResultApplied, which allows the follow-up reads.
      controller.publishGatewayState(lease, { controller.pollHealthIfNeededIsCurrent(refresh, requestCacheScope, sessionKey, selection, defaultAgentRevision) }) {
        controller.pendingHealthRefresh = null
        if (poll == true) {
          if (historyGeneration != null) {
            controller.restoreRunStateOnReconnect = false
          }
          controller.markHealthOk()
        } else if (poll == false) {
          controller._healthOk.value = false
        }
        pollResultApplied = true
      }
      // Metadata and session listing are follow-up reads. Only the request that still owns the published
      // health result may start them, and its gateway operation must remain current at launch time.
      if (
        pollResultApplied &&
        lease?.isCurrent() == true &&
        synchronized(controller.gatewayScopeApplyLock) {
          controller.pollHealthIfNeededOwnsSelection(requestCacheScope, sessionKey, selection, defaultAgentRevision)
        }
      ) {
        if (poll == true && !controller.hasCurrentChatMetadata()) {
          controller.fetchChatMetadata()
        }
        // Lease and ownership are checked again here so the session read starts only while both
        // are still current.
        if (
          refresh.element.refreshSessions &&
          lease.isCurrent() &&
          synchronized(controller.gatewayScopeApplyLock) {
            controller.pollHealthIfNeededOwnsSelection(requestCacheScope, sessionKey, selection, defaultAgentRevision)
          }
        ) {
          controller.fetchSessions(limit = 50)
        }
      }
    } finally {
      // Always release the claim, even if this workflow is cancelled.
      synchronized(controller.gatewayScopeApplyLock) {
        refresh.element.claimed = false
      }
    }
  }
}

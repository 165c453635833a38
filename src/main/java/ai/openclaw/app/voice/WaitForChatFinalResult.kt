/*
 * Suspends until the deferred completes, returning its Boolean or rethrowing its failure.
 */
package ai.openclaw.app.voice

import kotlinx.coroutines.CompletableDeferred

suspend fun waitForChatFinalResult(deferred: CompletableDeferred<Boolean>): Boolean {
  return deferred.await()
}

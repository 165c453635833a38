/*
 * Suspends until the given deferred completes, then returns the turn id string it holds.
 */
package ai.openclaw.app.voice

import kotlinx.coroutines.CompletableDeferred

private suspend fun TalkModeManager.awaitClearedTurnId(clear: CompletableDeferred<String>): String = clear.await()

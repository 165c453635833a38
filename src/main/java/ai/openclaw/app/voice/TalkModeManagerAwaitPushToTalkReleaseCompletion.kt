/*
 * Suspends until the given push-to-talk release deferred completes. If it completed exceptionally,
 * the exception is rethrown.
 */
package ai.openclaw.app.voice

import kotlinx.coroutines.CompletableDeferred

private suspend fun TalkModeManager.awaitPushToTalkReleaseCompletion(completion: CompletableDeferred<Unit>) = completion.await()

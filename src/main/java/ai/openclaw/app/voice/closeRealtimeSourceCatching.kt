/*
 * Closes the realtime source for a voice change and returns any thrown exception, cancellation
 * included, as a failed Result.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.voice.TalkModeManager.RealtimeVoiceChange
import kotlin.jvm.internal.Ref

private suspend fun TalkModeManager.closeRealtimeSourceCatching(
  change: RealtimeVoiceChange,
  sourceCloseQueued: Ref.BooleanRef,
): Result<Unit> = runCatching { closeSource(change, sourceCloseQueued) }

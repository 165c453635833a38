/*
 * Starts realtime talk for the given node and session; on success it returns the runtime's current
 * talk snapshot, and on failure it returns null.
 */
package ai.openclaw.app

import ai.openclaw.wear.shared.WearRealtimeTalkSnapshot

suspend fun NodeRuntime.startWearRealtimeTalkSnapshot(
  nodeId: String,
  sessionKey: String,
  attemptId: String,
  language: String,
  attemptScopedAudio: Boolean,
): WearRealtimeTalkSnapshot? =
  if (startWearRealtimeTalk(nodeId, sessionKey, attemptId, language, attemptScopedAudio)) {
    wearRealtimeTalkSnapshot.value
  } else {
    null
  }

package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WearRealtimeTalkSnapshot

/**
 * Always null: all arguments are ignored and no session is opened.
 */
suspend fun ensureRealtimeTalkSession(
  deviceId: String,
  sessionKey: String,
  model: String,
  voice: String,
  fast: Boolean,
): WearRealtimeTalkSnapshot? = null

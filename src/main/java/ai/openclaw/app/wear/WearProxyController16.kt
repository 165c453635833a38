package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WearRealtimeTalkSnapshot

/**
 * Always null, even when deviceId and sessionKey are both given.
 */
suspend fun records(deviceId: String?, sessionKey: String?): WearRealtimeTalkSnapshot? = null

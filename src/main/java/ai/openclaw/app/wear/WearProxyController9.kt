package ai.openclaw.app.wear

/**
 * Always false, whatever deviceId and agentId are passed.
 */
suspend fun requestAuthoritativeSnapshot(deviceId: String, agentId: String): Boolean = false

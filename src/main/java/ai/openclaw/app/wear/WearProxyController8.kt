package ai.openclaw.app.wear

/**
 * Always false, so no capability refresh is reported for any device.
 */
suspend fun requestCapabilityRefresh(deviceId: String): Boolean = false

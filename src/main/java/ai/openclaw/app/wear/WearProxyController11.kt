package ai.openclaw.app.wear

/**
 * Returns at once, like compactSession; no session is reset.
 */
suspend fun resetSession() {
}

package ai.openclaw.app.wear

/**
 * Returns at once without changing any session state.
 */
suspend fun compactSession() {
}

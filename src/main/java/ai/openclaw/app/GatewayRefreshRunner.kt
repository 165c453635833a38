/*
 * Runs the refresh block once and lets its exceptions propagate.
 */
package ai.openclaw.app

internal suspend fun runGatewayRefresh(refresh: suspend () -> Unit) {
  refresh()
}

/*
 * Carries an available gateway update's current version, latest version and channel, each
 * nullable.
 */
package ai.openclaw.app.gateway

data class GatewayUpdateAvailableSummary(
  val currentVersion: String?,
  val latestVersion: String?,
  val channel: String?,
)

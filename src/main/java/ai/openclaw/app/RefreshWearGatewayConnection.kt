/*
 * Extension that refreshes the runtime's gateway connection, adding no other steps.
 */
package ai.openclaw.app

fun NodeRuntime.refreshWearGatewayConnection() {
  refreshGatewayConnection()
}

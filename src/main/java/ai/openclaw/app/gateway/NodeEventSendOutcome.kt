/*
 * Names the three results a node event send can end with.
 */
package ai.openclaw.app.gateway

internal enum class NodeEventSendOutcome {
  COMPLETED,
  DISCONNECTED,
  FAILED,
}

/*
 * Extension that disconnects a NodeRuntime by delegating straight to disconnect().
 */
package ai.openclaw.app

fun NodeRuntime.disconnectWear() {
  disconnect()
}

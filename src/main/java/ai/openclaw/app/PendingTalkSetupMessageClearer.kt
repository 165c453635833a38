/*
 * Flow collector that, on every emitted string, clears the pending Talk setup message.
 */
package ai.openclaw.app

import kotlinx.coroutines.flow.FlowCollector

internal class PendingTalkSetupMessageClearer(private val model: MainViewModel) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    model.pendingTalkSetupMessageMutable.value = null
  }
}

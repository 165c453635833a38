/*
 * Turns a flow of optional runtimes into a flow of booleans, emitting true whenever the source
 * emits a non-null runtime.
 */
package ai.openclaw.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NodePresenceFlow(
  private val source: Flow<NodeRuntime?>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect { runtime -> collector.emit(runtime != null) }
  }
}

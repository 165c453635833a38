package ai.openclaw.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Mirrors the selected runtime flow, or emits the initial value when no runtime or flow is available.
internal suspend fun <T : Any> FlowCollector<T>.emitRuntimeState(
  runtime: NodeRuntime?,
  selector: (NodeRuntime) -> StateFlow<T>?,
  initial: T,
) {
  // A null selector result also falls back to initial; emitAll on a StateFlow never returns.
  emitAll(runtime?.let(selector) ?: flowOf(initial))
}

/*
 * Turns each emitted string list into true when it holds "operator.admin", then forwards that
 * Boolean downstream.
 */
package ai.openclaw.app

import kotlinx.coroutines.flow.FlowCollector

internal class OperatorAdminCollector(private val collector: FlowCollector<Boolean>) :
  FlowCollector<List<String>> {
  override suspend fun emit(value: List<String>) {
    collector.emit(value.contains("operator.admin"))
  }
}

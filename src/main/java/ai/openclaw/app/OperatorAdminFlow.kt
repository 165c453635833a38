/*
 * Cold Boolean flow: each collect subscribes to the source list flow and relays operator.admin
 * presence through OperatorAdminCollector.
 */
package ai.openclaw.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OperatorAdminFlow(private val sourceFlow: Flow<List<String>>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    sourceFlow.collect(OperatorAdminCollector(collector))
  }
}

/*
 * Selects the chat agent only when the id is among the selectable gateway agents, and returns
 * whether it was.
 */
package ai.openclaw.app

fun NodeRuntime.selectWearAgent(agentId: String): Boolean {
  val selected = selectableAgents(gatewayAgents.value).any { it.id == agentId }
  if (selected) {
    selectChatAgent(agentId)
  }
  return selected
}

/*
 * Closed set of cron payload edits, so a when over them must cover all four; every field is a
 * plain string, including the command's argvJson.
 */
package ai.openclaw.app

sealed interface GatewayCronPayloadEdit {
  data class SystemEvent(val text: String) : GatewayCronPayloadEdit

  data class AgentTurn(
    val message: String,
    val model: String,
    val thinking: String,
  ) : GatewayCronPayloadEdit

  data class ReadOnlyScript(val script: String) : GatewayCronPayloadEdit

  data class Command(
    val argvJson: String,
    val cwd: String,
  ) : GatewayCronPayloadEdit
}

/*
 * Describes one chat command; category, aliases and the argument flag have defaults.
 */
package ai.openclaw.app.chat

data class ChatCommandEntry(
  val name: String,
  val description: String,
  val category: String? = null,
  val textAliases: List<String> = emptyList(),
  val acceptsArgs: Boolean = false,
)

/*
 * Names the two export targets: Clipboard and Downloads.
 */
package ai.openclaw.app.ui.chat

enum class ChatWidgetExportDestination {
  Clipboard,
  Downloads,
}

/*
 * Enumerates eight categories for completed tools, with Other among them.
 */
package ai.openclaw.app.ui.chat

internal enum class CompletedToolKind {
  Command,
  Read,
  Edit,
  Write,
  Search,
  Fetch,
  Progress,
  Other,
}

/*
 * Marks the text span from start to end as one token kind.
 */
package ai.openclaw.app.ui.chat

internal data class CodeToken(val start: Int, val end: Int, val kind: CodeTokenKind)

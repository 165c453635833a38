package ai.openclaw.app.ui.chat

/** Token class for syntax highlighting. */
internal enum class CodeTokenKind { KEYWORD, STRING, COMMENT, NUMBER }

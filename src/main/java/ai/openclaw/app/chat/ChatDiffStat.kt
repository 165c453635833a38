package ai.openclaw.app.chat

/** The change a running edit has made so far: lines added and lines removed. */
data class ChatDiffStat(
  val additions: Int,
  val deletions: Int,
)

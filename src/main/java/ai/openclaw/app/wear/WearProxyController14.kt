package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WearReplyTextPage
import ai.openclaw.wear.shared.WearReplyTextStatus

/**
 * Always answers Unsupported, ignoring offset and locale, so no later page follows.
 */
suspend fun loadCompleteReplyText(
  messageId: String,
  sessionKey: String,
  agentId: String,
  nextOffsetBytes: Int,
  localeTag: String,
): WearReplyTextPage =
  WearReplyTextPage(
    WearReplyTextStatus.Unsupported,
  )

package ai.openclaw.app

import android.app.PendingIntent

/**
 * Reply bound to a target; generation may be null.
 */
data class ConversationNotificationReply(
  val target: ConversationNotificationTarget,
  val generation: PendingIntent?,
)

package ai.openclaw.app

import android.app.PendingIntent

/**
 * Reply bound to a target; contentIntent may be null.
 */
data class ConversationNotificationReply(
  val target: ConversationNotificationTarget,
  val contentIntent: PendingIntent?,
)

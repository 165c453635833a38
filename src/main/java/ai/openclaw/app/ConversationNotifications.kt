package ai.openclaw.app

import ai.openclaw.app.chat.ChatOutboxEnqueueResult
import ai.openclaw.app.gateway.GatewayEvent
import ai.openclaw.app.gateway.gatewayJson
import ai.openclaw.app.gateway.string
import ai.openclaw.app.i18n.nativeString
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Conversation notifications: a reply that ends while the app is in the background is posted for
// its session. A tap opens it through ConversationNotificationLaunchActivity; the Reply action
// queues the typed answer in the chat outbox, and the notification then says how that went.

private const val CONVERSATION_CHANNEL_ID = "conversations"
private const val REPLY_RESULT_KEY = "ai.openclaw.app.extra.CONVERSATION_REPLY_TEXT"
private const val EXTRA_CONTENT_INTENT = "ai.openclaw.app.extra.CONVERSATION_GENERATION"

/** Posts a `chat` event's finished reply while no activity of the app is in the foreground. */
internal fun NodeRuntime.notifyBackgroundReply(event: String, payloadJson: String?) {
  if (event != GatewayEvent.Chat.rawValue || payloadJson == null) return
  val foreground = (appContext as? NodeApp)?.permissionRequester?.activeActivityHost?.value?.activity
    ?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
  if (foreground) return
  val payload = runCatching { gatewayJson.parseToJsonElement(payloadJson).jsonObject }.getOrNull() ?: return
  if (payload.string("state") != "final") return
  val gatewayId = connectedEndpoint?.stableId ?: return
  val target = ConversationNotificationTarget(gatewayId, payload.string("agentId") ?: chat.agentId.value, payload.string("sessionKey") ?: return)
  val text = (payload["message"] as? JsonObject)?.let(chat::messageText).orEmpty()
  val open = PendingIntent.getActivity(
    appContext, target.hashCode(), conversationNotificationTrampolineIntent(appContext, target),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )
  appContext.postConversationNotification(ConversationNotificationReply(target, open), text, replyAction = true)
}

/** Shows [text] in [reply]'s conversation notification; a tap goes to its content intent (the conversation's trampoline). */
private fun Context.postConversationNotification(reply: ConversationNotificationReply, text: String, replyAction: Boolean) {
  val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  manager.createNotificationChannel(NotificationChannel(CONVERSATION_CHANNEL_ID, nativeString("Conversations"), NotificationManager.IMPORTANCE_DEFAULT))
  val id = reply.target.hashCode()
  val builder = Notification.Builder(this, CONVERSATION_CHANNEL_ID)
    .setSmallIcon(R.mipmap.ic_launcher)
    .setContentTitle(getString(R.string.app_name))
    .setContentText(text)
    .setContentIntent(reply.contentIntent)
    .setAutoCancel(true)
  if (replyAction) {
    val intent = conversationNotificationTrampolineIntent(this, reply.target)
      .setClass(this, ConversationNotificationReplyReceiver::class.java)
      .putExtra(EXTRA_CONTENT_INTENT, reply.contentIntent)
    // Mutable: Android adds the typed text to it.
    val send = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val input = RemoteInput.Builder(REPLY_RESULT_KEY).setLabel(nativeString("Reply to OpenClaw…")).build()
    builder.addAction(Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), nativeString("Reply"), send).addRemoteInput(input).build())
  }
  manager.notify(id, builder.build())
}

/**
 * Queues [text] for the target's session in the chat outbox. When queueing fails midway, the
 * outbox's admission record tells whether it took the reply; Unknown when even that can't be read.
 */
internal suspend fun NodeRuntime.replyToConversation(target: ConversationNotificationTarget, text: String): ConversationNotificationReplyOutcome {
  val commandId = UUID.randomUUID().toString()
  return try {
    val result = chat.queueMessage(target.gatewayStableId, target.sessionKey, target.agentId ?: chat.agentId.value, text, commandId)
    if (result is ChatOutboxEnqueueResult.Queued) ConversationNotificationReplyOutcome.Admitted else ConversationNotificationReplyOutcome.NotAdmitted
  } catch (err: CancellationException) {
    throw err
  } catch (_: Exception) {
    try {
      if (chat.wasOutboxCommandAdmitted(commandId)) ConversationNotificationReplyOutcome.Admitted else ConversationNotificationReplyOutcome.NotAdmitted
    } catch (err: CancellationException) {
      throw err
    } catch (_: Exception) {
      ConversationNotificationReplyOutcome.Unknown
    }
  }
}

/** The Reply action of a conversation notification. */
class ConversationNotificationReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val target = parseConversationNotificationTrampolineIntent(intent) ?: return
    val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REPLY_RESULT_KEY)?.toString()?.takeIf(String::isNotBlank) ?: return
    val app = context.applicationContext as? NodeApp ?: return
    val reply = ConversationNotificationReply(target, IntentCompat.getParcelableExtra(intent, EXTRA_CONTENT_INTENT, PendingIntent::class.java))
    val runtime = app.ensureBackgroundRuntime()
    val pending = goAsync()
    runtime.scope.launch {
      try {
        val outcome = runtime.replyToConversation(target, text)
        val status =
          when (outcome) {
            ConversationNotificationReplyOutcome.Admitted -> nativeString("Reply queued")
            ConversationNotificationReplyOutcome.NotAdmitted -> nativeString("Not delivered")
            ConversationNotificationReplyOutcome.Unknown -> nativeString("Reply status is unknown. Open the conversation before sending again.")
          }
        app.postConversationNotification(reply, status, replyAction = outcome != ConversationNotificationReplyOutcome.Unknown)
      } finally {
        pending.finish()
      }
    }
  }
}

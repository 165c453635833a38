/*
 * Renders one chat timeline entry by choosing, from the ChatTimelineItem subtype, which composable
 * row or bubble to draw. All callbacks, loaders and session flags arrive through the constructor
 * and are forwarded as they are. The class keeps no state of its own; its only write is to the
 * caller's shared expandedWorkKeys set when a worked summary is toggled. Finished messages get
 * data derived here: tool-activity parts are removed, source previews are built and remembered,
 * and reactions are looked up by entry id.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.ChatMessage
import ai.openclaw.app.chat.ChatMessageContent
import ai.openclaw.app.chat.ChatQuestionDraft
import ai.openclaw.app.chat.ChatQuestionPrompt
import ai.openclaw.app.chat.ChatReactionSummary
import ai.openclaw.app.chat.ChatWidgetResource
import ai.openclaw.app.chat.MessageSpeechState
import ai.openclaw.app.gateway.GatewayLoadedImage
import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind
import ai.openclaw.app.gateway.GatewaySourcePreviewConfig
import ai.openclaw.app.i18n.nativeString
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

/**
 * Gathers everything any single row might need, though most parameters serve only one or two
 * branches: the question callbacks are used only by QuestionPrompt, and workingRun only by
 * Thinking.
 */
internal class ChatTimelineItemContent(
  private val item: ChatTimelineItem,
  private val fullMessageOwner: ChatComposerOwner,
  private val selectionGeneration: Long,
  private val visibleContent: (ChatMessage) -> List<ChatMessageContent>,
  private val messageReactions: Map<String, List<ChatReactionSummary>>,
  private val messages: List<ChatMessage>,
  private val sourcePreviewConfig: GatewaySourcePreviewConfig?,
  private val activeRunId: String?,
  private val onReplyMessage: (String) -> Unit,
  private val sessionActionsEnabled: Boolean,
  private val onRewindMessage: (String) -> Unit,
  private val onForkMessage: (String) -> Unit,
  private val speechState: MessageSpeechState?,
  private val onToggleListen: (String, String) -> Unit,
  private val inlineMediaPlaybackBlocked: Boolean,
  private val healthOk: Boolean,
  private val resolveInlineWidgetResource: suspend (String, ChatWidgetResource) -> ChatWidgetResource?,
  private val loadImageArtifact: suspend (String) -> GatewayLoadedImage,
  private val loadMediaArtifact: suspend (String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia,
  private val loadSourceFavicon: (suspend (GatewaySourcePreviewConfig, String) -> GatewayLoadedImage?)?,
  private val reactionViewerId: String?,
  private val onReact: (String, String, Boolean) -> Unit,
  private val onRetryOutbox: (String) -> Unit,
  private val onDeleteOutbox: (String) -> Unit,
  private val toolBridge: LiveToolActivityBridge,
  private val sessionKey: String,
  private val onQuestionDraftChanged: (ChatQuestionPrompt, (ChatQuestionDraft?) -> ChatQuestionDraft) -> Unit,
  private val onResolveQuestion: (ChatQuestionPrompt, Map<String, List<String>>) -> Unit,
  private val onSkipQuestion: (ChatQuestionPrompt) -> Unit,
  private val expandedWorkKeys: MutableState<Set<String>>,
  private val workingRun: ChatWorkingRun?,
  private val disclosure: @Composable (ChatMessage) -> Unit,
) {
  // Invoked like a function from inside a composition; it emits one row for most items and may
  // emit nothing for Thinking.
  @Composable
  operator fun invoke() {
    // Each branch maps one subtype to its row. Thinking is matched by equality as a single object,
    // not by type.
    when (val current = item) {
      is ChatTimelineItem.Message -> {
        // Recreate the bubble when the selection owner or generation changes.
        key(fullMessageOwner, selectionGeneration) {
          // Tool-activity parts are filtered out of the message content because tool activity has
          // its own ToolActivity timeline rows; a message made only of tool activity gets an empty
          // list. Reactions are looked up by entryId, and a missing entry yields an empty list.
          ChatBubble(
            messageId = current.message.id,
            entryId = current.message.entryId,
            role = current.message.role,
            isStreaming = false,
            visibleContent = visibleContent(current.message).filterNot { it.toolActivity != null },
            timestampMs = current.message.timestampMs,
            onReply = onReplyMessage,
            sessionActionsEnabled = sessionActionsEnabled,
            onRewind = onRewindMessage,
            onFork = onForkMessage,
            speechState = speechState,
            onToggleListen = onToggleListen,
            inlineMediaPlaybackBlocked = inlineMediaPlaybackBlocked,
            healthOk = healthOk,
            resolveInlineWidgetResource = resolveInlineWidgetResource,
            loadImageArtifact = loadImageArtifact,
            loadMediaArtifact = loadMediaArtifact,
            sourcePreviews =
              remember(messages, current.message, current.hasUnresolvedTools, sourcePreviewConfig, activeRunId) {
                // Source previews stay empty while the message belongs to the active run or still
                // has unresolved tools, so links are only extracted once the turn has settled. The
                // remember keys make the list recompute when the messages, this message, its tool
                // state, the config or the active run change.
                if ((activeRunId != null && current.message.runId == activeRunId) || current.hasUnresolvedTools) {
                  // For example, if activeRunId is "r1" and this message's runId is "r1", no
                  // previews are built. A null activeRunId never matches, so in that case only
                  // hasUnresolvedTools can suppress previews.
                  emptyList()
                } else {
                  // With no config, gatewayUrl and publicOrigin are passed as null and basePath
                  // falls back to an empty string.
                  extractChatSourcePreviews(
                    messages = messages,
                    current = current.message,
                    context = ChatSourceLinkContext(
                      gatewayUrl = sourcePreviewConfig?.gatewayUrl,
                      basePath = sourcePreviewConfig?.basePath.orEmpty(),
                      publicOrigin = sourcePreviewConfig?.publicOrigin,
                    ),
                  )
                }
              },
            sourcePreviewConfig = sourcePreviewConfig,
            loadSourceFavicon = loadSourceFavicon,
            senderLabel = current.message.senderLabel,
            chatMessageMetadata = chatMessageMetadata(current.message),
            reactions = messageReactions[current.message.entryId].orEmpty(),
            reactionViewerId = reactionViewerId,
            onReact = onReact,
            disclosure = { disclosure(current.message) },
          )
        }
      }
      is ChatTimelineItem.OutboxCommand -> {
        // The retry and delete lambdas are remembered against the callback and the item.
        // ChatOutboxBubble therefore gets the same lambda instances across recompositions until
        // either one changes, and each lambda passes only the outbox item's id.
        ChatOutboxBubble(
          item = current.item,
          onRetry = remember(onRetryOutbox, current) {
            { onRetryOutbox(current.item.id) }
          },
          onDelete = remember(onDeleteOutbox, current) {
            { onDeleteOutbox(current.item.id) }
          },
        )
      }
      is ChatTimelineItem.RecoveryOutboxCommand -> {
        // Recovery rows reuse the outbox bubble with interactionsEnabled set to false, while the
        // same retry and delete lambdas are still supplied.
        ChatOutboxBubble(
          item = current.item,
          interactionsEnabled = false,
          onRetry = remember(onRetryOutbox, current) {
            { onRetryOutbox(current.item.id) }
          },
          onDelete = remember(onDeleteOutbox, current) {
            { onDeleteOutbox(current.item.id) }
          },
        )
      }
      is ChatTimelineItem.OutboxRecoveryHeader ->
        ChatNotice(
          title = nativeString("Messages to recover"),
          text =
            nativeString(
              "\${item.count} message(s) need recovery. Re-enter anything you want to keep, then delete these rows.",
              current.count,
            ),
        )
      is ChatTimelineItem.ToolActivity -> key(toolBridge) {
        // Because of key(toolBridge), the disclosure's remembered state is discarded and rebuilt
        // whenever a different bridge instance is passed in; the bridge itself is not handed to
        // the composable.
        ToolActivityDisclosure(
          activity = current,
          sessionKey = sessionKey,
        )
      }
      is ChatTimelineItem.QuestionPrompt -> ChatQuestionCard(
        prompt = current.prompt,
        onDraftChanged = onQuestionDraftChanged,
        onResolve = onResolveQuestion,
        onSkip = onSkipQuestion,
      )
      is ChatTimelineItem.WorkedSummary -> {
        // The toggle flips this summary's key in the shared expandedWorkKeys set. Expansion state
        // therefore lives with the caller rather than inside this row.
        ChatWorkedSummary(
          item = current,
          onToggle = remember(expandedWorkKeys, current) {
            {
              val keys = expandedWorkKeys.value
              // A new set is assigned instead of mutating the old one, so the MutableState sees a
              // changed value. For example, keys {a} toggled with b gives {a, b}, and toggling b
              // again gives {a}.
              expandedWorkKeys.value =
                if (current.key in keys) keys - current.key else keys + current.key
            }
          },
        )
      }
      is ChatTimelineItem.TurnRecapSummary -> {
        // The recap, system notice and divider rows only display data and receive no callbacks.
        ChatTurnRecapRow(recap = current.recap)
      }
      is ChatTimelineItem.SystemNotice -> {
        ChatSystemNoticeRow(item = current)
      }
      is ChatTimelineItem.SystemDivider -> {
        ChatSystemDividerRow(item = current)
      }
      is ChatTimelineItem.StreamingAssistant -> {
        // The in-progress reply has no message id, entry id or timestamp yet. It is shown as a
        // single text part with session actions and speech turned off. Unlike finished messages,
        // it gets no source previews, reactions, sender label or disclosure.
        ChatBubble(
          messageId = null,
          entryId = null,
          role = "assistant",
          isStreaming = true,
          visibleContent = listOf(ChatMessageContent(text = current.text)),
          timestampMs = null,
          onReply = onReplyMessage,
          sessionActionsEnabled = false,
          onRewind = onRewindMessage,
          onFork = onForkMessage,
          speechState = null,
          onToggleListen = onToggleListen,
          inlineMediaPlaybackBlocked = inlineMediaPlaybackBlocked,
          healthOk = healthOk,
          resolveInlineWidgetResource = resolveInlineWidgetResource,
          loadImageArtifact = loadImageArtifact,
          loadMediaArtifact = loadMediaArtifact,
        )
      }
      ChatTimelineItem.Thinking -> {
        // Nothing is drawn for Thinking when there is no working run. Otherwise the indicator
        // receives the run's clock key, observation time and output token count.
        if (workingRun != null) {
          ChatTypingIndicatorBubble(
            clockKey = workingRun.clockKey,
            observedAtElapsedMs = workingRun.observedAtElapsedMs,
            outputTokens = workingRun.outputTokens,
          )
        }
      }
    }
  }
}

/*
 * Draws the open chat session from the controller's and view model's state flows: a header, an
 * optional swarm row and progress card, a lazy timeline with pending tool-call rows after it, a
 * notice or error line, and the composer when there is a composer owner. The timeline is rebuilt
 * from messages, outbox, streaming text, runs and the questions of this session. A
 * ChatReaderAction, handed to rows through a composition local, keeps the list on its last row
 * until the user drags, resumes when a scroll stops at the end, and brings a just-sent outbox row
 * into view. Row callbacks go to view-model actions (quote, rewind, fork, react, retry, delete,
 * speech) or to the controller for questions. ChatComposer edits the per-owner draft and
 * attachments and offers Send or Stop.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.ProviderAuthController
import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.ChatMessageContent
import ai.openclaw.app.chat.ChatWidgetResource
import ai.openclaw.app.chat.MessageSpeechState
import ai.openclaw.app.gateway.GatewayLoadedImage
import ai.openclaw.app.gateway.GatewayLoadedMedia
import ai.openclaw.app.gateway.GatewayMediaKind
import ai.openclaw.app.gateway.GatewaySourcePreviewConfig
import android.os.SystemClock
import ai.openclaw.app.chat.ChatOutboxItem
import ai.openclaw.app.chat.ChatOutboxStatus
import ai.openclaw.app.chat.ChatReactionSummary
import ai.openclaw.app.chatMessageSpeech
import ai.openclaw.app.currentChatComposerOwner
import ai.openclaw.app.deleteChatOutbox
import ai.openclaw.app.forkChatFromMessage
import ai.openclaw.app.quoteChatMessage
import ai.openclaw.app.switchChatSessionBranch
import ai.openclaw.app.toggleChatMessageSpeech
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.retryChatOutbox
import ai.openclaw.app.sendChat
import ai.openclaw.app.takeChatShares
import ai.openclaw.app.toggleChatReaction
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/** Reactions the timeline offers on each message. */
private val quickReactions = listOf("👍", "❤️")

/**
 * The chat pane: the open session's header (model picker, branch switcher), its timeline and the
 * composer. Message content (code, math, diagrams, images, media, tools) draws through ChatMessageBody.
 */
@Composable
fun ChatScreen(viewModel: MainViewModel, chat: ChatController, modifier: Modifier = Modifier) {
  val sessionKey by chat.sessionKey.collectAsState()
  val agentId by chat.agentId.collectAsState()
  val messages by chat.messages.collectAsState()
  val outbox by chat.outboxItems.collectAsState()
  val streamingText by chat.streamingText.collectAsState()
  val runs by chat.inFlightRuns.collectAsState()
  val errorText by chat.errorText.collectAsState()
  val notice by viewModel.chatNotice.collectAsState()
  val reactions by chat.reactions.collectAsState()
  val canReact by chat.canReact.collectAsState()
  val pendingToolCalls by chat.pendingToolCalls.collectAsState()
  val progressCard by chat.progressCard.collectAsState()
  val swarmSessions by chat.swarmSessions.collectAsState()
  val queuedShares by viewModel.chatShareQueue.queued.collectAsState()
  val ownerRevision by viewModel.chatShareQueue.ownerRevision.collectAsState()
  val gatewayId by viewModel.activeGatewayStableId.collectAsState()
  // The owner is recomputed only when the session key, agent id or gateway id changes. When it is
  // null the composer is hidden, share intake is skipped and rows get a fallback owner with an
  // empty first field.
  val owner = remember(sessionKey, agentId, gatewayId) { viewModel.currentChatComposerOwner() }
  val questions by chat.questions.collectAsState()
  val speechState by viewModel.chatMessageSpeech.collectAsState()
  val gatewayScope by chat.gatewayScope.collectAsState()
  // Links a message cites resolve against the connected gateway's address and path.
  val sourcePreviewConfig = remember(gatewayScope) {
    // The endpoint is read once per gatewayScope value, not observed. No runtime or no connected
    // endpoint gives a null config.
    viewModel.nodeApp.runtime.value?.connectedEndpoint?.let {
      GatewaySourcePreviewConfig(HttpUrl.Builder().scheme(if (it.tls) "https" else "http").host(it.host).port(it.port).build().toString().trimEnd('/'), it.contextPath, null)
    }
  }
  // The timeline is rebuilt only when one of these keys changes.
  val timeline = remember(messages, outbox, streamingText, runs, questions, sessionKey) {
    // Questions carrying another session's key are dropped. A non-empty run list counts as
    // running, which adds a Thinking row while no streaming text has arrived.
    buildChatTimeline(messages, outbox, streamingText, running = runs.isNotEmpty(), questions = questions.filter { it.record.sessionKey == sessionKey })
  }
  val listState = rememberLazyListState()
  val healthOk by chat.healthOk.collectAsState()
  val scope = rememberCoroutineScope()
  // These per-session helpers are recreated when the session key changes, so disclosures, expanded
  // work, tool activity and the working-run tracker never carry over between sessions.
  val disclosures = remember(chat, sessionKey) { ChatMessageDisclosures(chat) }
  val toolBridge = remember(sessionKey) { LiveToolActivityBridge() }
  val expandedWorkKeys = remember(sessionKey) { mutableStateOf(emptySet<String>()) }
  val workingTracker = remember(sessionKey) { ChatWorkingRunTracker(sessionKey) }
  // The tracker is fed whether a Thinking row is present, the first run's id and the monotonic
  // clock at the moment timeline or runs change.
  val workingRun = remember(timeline, runs) {
    workingTracker.resolve(ChatTimelineItem.Thinking in timeline, runs.firstOrNull()?.runId, SystemClock.elapsedRealtime(), outputTokens = null)
  }
  val reader = remember(listState) { ChatReaderAction(listState) }
  // The list jumps to the last timeline row, without animation, when the row count, the last row's
  // key or the following flag changes. Streaming text that only grows keeps both the count and the
  // "streaming" key, so it does not trigger this effect.
  LaunchedEffect(timeline.size, timeline.lastOrNull()?.key, reader.following) {
    if (timeline.isNotEmpty() && reader.following) listState.scrollToItem(timeline.lastIndex)
  }
  // The person dragging the timeline pauses the reader; scrolling back to the end resumes it.
  LaunchedEffect(reader) { listState.collectChatCodeBlockInteractions(reader) }
  // When a scroll ends and the list cannot scroll further forward, the reader is at the end and
  // resumes following.
  LaunchedEffect(reader) { snapshotFlow { listState.isScrollInProgress }.collect { if (!it && !listState.canScrollForward) reader.resume() } }
  // Queued shares are taken into the current owner's composer whenever the owner, the queue or the
  // owner revision changes.
  LaunchedEffect(owner, queuedShares, ownerRevision) { owner?.let { viewModel.takeChatShares(it) } }
  // A message read aloud stops when the chat leaves the screen.
  DisposableEffect(viewModel) { ChatStopSpeechDisposer(viewModel) }

  Column(modifier = modifier) {
    ChatHeader(viewModel, chat, owner, sessionKey)
    if (swarmSessions.isNotEmpty()) ChatSwarmRow(swarmSessions) { viewModel.switchChatSession(it.key, it.ownerAgentId) }
    progressCard?.let { ChatProgressCardView(it) }
    val artifacts = remember(chat) { ChatArtifacts(chat) }
    // Artifacts are remembered per controller. Rows and message bodies read artifacts and the
    // reader through these locals, not through parameters.
    CompositionLocalProvider(LocalChatArtifacts provides artifacts, LocalChatReaderAction provides reader) {
      LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys come from ChatTimelineItem.key, so a row keeps its state while its item stays in
        // the list.
        items(timeline, key = { it.key }) { item ->
          ChatSentMessageReveal(reader, (item as? ChatTimelineItem.OutboxCommand)?.item?.id) {
            // ChatTimelineItemContent returns the row's composable, and the trailing () draws it.
            // Only OutboxCommand rows pass an outbox id to the reveal wrapper.
            ChatTimelineItemContent(
              item = item,
              fullMessageOwner = owner ?: ChatComposerOwner("", agentId, sessionKey),
              selectionGeneration = chat.selectionGeneration,
              visibleContent = { message -> disclosures.visibleContent(message) },
              messageReactions = reactions,
              messages = messages,
              sourcePreviewConfig = sourcePreviewConfig,
              activeRunId = runs.firstOrNull()?.runId,
              // The app offers no inline widgets yet, and bodies load artifacts through
              // LocalChatArtifacts: ChatBubble draws none of these.
              onReplyMessage = { id -> messages.firstOrNull { it.id == id }?.let { viewModel.quoteChatMessage(chatMessageText(it.content)) } },
              sessionActionsEnabled = canReact,
              onRewindMessage = { entryId -> scope.launch { viewModel.switchChatSessionBranch(entryId) } },
              onForkMessage = viewModel::forkChatFromMessage,
              speechState = speechState,
              onToggleListen = viewModel::toggleChatMessageSpeech,
              inlineMediaPlaybackBlocked = false,
              healthOk = healthOk,
              resolveInlineWidgetResource = { _, _ -> null },
              loadImageArtifact = { path -> artifacts.image(path) ?: error("image unavailable: $path") },
              loadMediaArtifact = { path, kind, rendition -> artifacts.media(path, kind, rendition) ?: error("media unavailable: $path") },
              loadSourceFavicon = { _, url -> loadChatSourceFavicon(viewModel.nodeApp.sourceFaviconFetcher, url) },
              reactionViewerId = chat.reactionViewerId(),
              onReact = { messageId, emoji, _ -> viewModel.toggleChatReaction(messageId, emoji) },
              onRetryOutbox = viewModel::retryChatOutbox,
              onDeleteOutbox = viewModel::deleteChatOutbox,
              toolBridge = toolBridge,
              sessionKey = sessionKey,
              onQuestionDraftChanged = chat::updateQuestionDraft,
              onResolveQuestion = { prompt, answers -> scope.launch { chat.resolveQuestion(prompt, answers) } },
              onSkipQuestion = { prompt -> scope.launch { chat.resolveQuestion(prompt, null) } },
              expandedWorkKeys = expandedWorkKeys,
              workingRun = workingRun,
              disclosure = { message -> ChatMessageDisclosure(disclosures, message, scope) },
            )()
          }
        }
        // Pending tool calls sit after the timeline. They are outside timeline.lastIndex, so the
        // follow scroll stops at the last timeline row.
        items(pendingToolCalls, key = { "tool:${it.toolCallId}" }) { ChatPendingToolCallRow(it) }
      }
    }
    (notice ?: errorText)?.let { Text(it, color = ClawTheme.colors.warning, style = ClawTheme.type.caption) }
    // If both a notice and an error are set, the notice takes precedence.
    if (owner != null) {
      // ChatComposer calls onSend before sendChat, so reader.sent receives the outbox ids that
      // existed before this send.
      ChatComposer(viewModel, owner, running = runs.isNotEmpty(), onSend = { reader.sent(outbox.map { it.id }.toSet()) })
    }
  }
}

/**
 * Builds the session title row, a branch switcher when there are at least two branches and an
 * owner, and a provider sign-in row.
 */
@Composable
private fun ChatHeader(viewModel: MainViewModel, chat: ChatController, owner: ChatComposerOwner?, sessionKey: String) {
  val models by chat.models.collectAsState()
  val branches by chat.branches.collectAsState()
  val healthOk by chat.healthOk.collectAsState()
  // Listed models take precedence. Example: no models, health ok and an owner give OpenProviders,
  // which shows the sign-in row. Here pickerAction is used only to decide on that row.
  val pickerAction =
    when {
      models.isNotEmpty() -> ChatModelPickerAction.Select
      healthOk && owner != null -> ChatModelPickerAction.OpenProviders
      else -> ChatModelPickerAction.Disabled
    }
  // The sign-in state is recreated per owner. The effect below is keyed on the state object, so an
  // owner change disposes the old effect and cancels any sign-in still attached to it.
  val providerSignIn = remember(owner) { mutableStateOf<ProviderAuthController?>(null) }
  DisposableEffect(providerSignIn) { onDispose { providerSignIn.value?.cancel() } }
  var branchesOpen by remember { mutableStateOf(false) }
  // One branch picker session owner lives for the header's lifetime, and the disposer closes it
  // when the header leaves composition.
  val branchPicker = remember { ChatModelPickerSessionOwner() }
  var branchOpening by remember { mutableStateOf<ChatBranchOpening?>(null) }
  val scope = rememberCoroutineScope()
  DisposableEffect(branchPicker) { ChatPickerSessionsDisposer(listOf(branchPicker)) }

  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(sessionKey, style = ClawTheme.type.section, modifier = Modifier.weight(1f))
    if (branches.size > 1 && owner != null) {
      Box {
        // With no active branch, indexOfFirst returns -1, and the label reads "Branch 0 of n".
        val activeIndex = branches.indexOfFirst { it.active }
        // Each tap opens a new picker session stamped with the current selection generation and
        // starts a refresh. Menu items switch branches through the opening stored here and do
        // nothing while it is null.
        TextButton(onClick = {
          val opening = ChatBranchOpening(branchPicker.open(owner), chat.selectionGeneration)
          branchOpening = opening
          branchesOpen = true
          scope.launch { chatBranchRefresh(opening, viewModel, branchPicker) }
        }) {
          // The string key keeps its escaped placeholders as literal text, and the two numbers are
          // passed as arguments.
          Text(nativeStringResource("Branch \${activeIndex + 1} of \${branches.size}", activeIndex + 1, branches.size))
        }
        DropdownMenu(expanded = branchesOpen, onDismissRequest = { branchesOpen = false }) {
          branches.forEach { branch ->
            DropdownMenuItem(text = { Text(branch.headline) }, onClick = {
              branchesOpen = false
              branchOpening?.let { opening -> scope.launch { chatBranchSwitch(opening, branchPicker, viewModel, branch.leafEntryId) } }
            })
          }
        }
      }
    }
  }
  // The row stays shown while a sign-in is running, even after models appear and the picker action
  // becomes Select.
  if (owner != null && (pickerAction == ChatModelPickerAction.OpenProviders || providerSignIn.value != null)) {
    ChatProviderSignInRow(viewModel, owner, providerSignIn)
  }
}

/** Brings [row] into view from its top edge once measured, when it is the outbox row of the message just sent. */
@Composable
private fun ChatSentMessageReveal(reader: ChatReaderAction, outboxId: String?, row: @Composable () -> Unit) {
  // The requester and the size deferred belong to this row's slot and survive recomposition.
  val requester = remember { BringIntoViewRequester() }
  val placement = remember { CompletableDeferred<IntSize>() }
  // The effect exists only while the reader still wants this outbox row revealed. If that stops,
  // the effect leaves composition and is cancelled.
  if (outboxId != null && reader.reveals(outboxId)) {
    LaunchedEffect(outboxId) {
      try {
        chatUserMessageBringIntoView(placement, requester, reader)
      } finally {
        // revealed runs in finally, so the reveal request is cleared even when bringing the row
        // into view is cancelled.
        reader.revealed()
      }
    }
  }
  // complete succeeds only on the first measured size. Later size changes are ignored by the
  // completed deferred.
  Box(Modifier.bringIntoViewRequester(requester).onSizeChanged { placement.complete(it) }) { row() }
}

/** A message's text parts, joined. */
internal fun chatMessageText(content: List<ChatMessageContent>): String =
  content.filter { it.type == "text" }.mapNotNull { it.text }.joinToString("\n")

/**
 * One message: its content as a bubble, the links it cites (with their favicons), its [disclosure]
 * (Show more), its time, its reactions and its actions: reply, rewind to it and fork from it
 * ([sessionActionsEnabled] offers these and new reactions), and listen ([speechState] tells which
 * message is read aloud). The app offers no inline widgets yet, and message bodies load their
 * artifacts through [LocalChatArtifacts]: those parameters are taken for the timeline's call and
 * not drawn.
 */
@Composable
internal fun ChatBubble(
  messageId: String?,
  entryId: String?,
  role: String,
  isStreaming: Boolean,
  visibleContent: List<ChatMessageContent>,
  timestampMs: Long?,
  onReply: (String) -> Unit,
  sessionActionsEnabled: Boolean,
  onRewind: (String) -> Unit,
  onFork: (String) -> Unit,
  speechState: MessageSpeechState?,
  onToggleListen: (String, String) -> Unit,
  inlineMediaPlaybackBlocked: Boolean,
  healthOk: Boolean,
  resolveInlineWidgetResource: suspend (String, ChatWidgetResource) -> ChatWidgetResource?,
  loadImageArtifact: suspend (String) -> GatewayLoadedImage,
  loadMediaArtifact: suspend (String, GatewayMediaKind, Boolean) -> GatewayLoadedMedia,
  sourcePreviews: List<ChatSourcePreview> = emptyList(),
  sourcePreviewConfig: GatewaySourcePreviewConfig? = null,
  loadSourceFavicon: (suspend (GatewaySourcePreviewConfig, String) -> GatewayLoadedImage?)? = null,
  senderLabel: String? = null,
  chatMessageMetadata: String? = null,
  reactions: List<ChatReactionSummary> = emptyList(),
  reactionViewerId: String? = null,
  onReact: (String, String, Boolean) -> Unit = { _, _, _ -> },
  disclosure: @Composable () -> Unit = {},
) {
  Column {
    senderLabel?.let { Text(it, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption) }
    // While streaming, text from every part that has text is joined and drawn plain, without
    // ChatMessageBody. Otherwise, empty content draws no body.
    if (isStreaming) ChatBubbleText(role, visibleContent.mapNotNull { it.text }.joinToString("\n"))
    else if (visibleContent.isNotEmpty()) ChatMessageBody(visibleContent) { ChatBubbleText(role, it) }
    if (sourcePreviews.isNotEmpty()) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Favicons need both a config and a loader. The host list is drawn either way.
        if (sourcePreviewConfig != null && loadSourceFavicon != null) sourcePreviews.forEach { ChatSourceFavicon(sourcePreviewConfig, it, loadSourceFavicon) }
        Text(nativeStringResource("Sources") + ": " + sourcePreviews.joinToString(" · ") { it.host }, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
      }
    }
    disclosure()
    chatMessageMetadata?.let { Text(it, color = ClawTheme.colors.textSubtle, style = ClawTheme.type.caption) }
    // Only parts of type "text" feed Reply and Listen. A message with images only gets neither
    // button.
    val text = chatMessageText(visibleContent)
    // Actions appear only for a message with an id that has finished streaming.
    if (messageId != null && !isStreaming) {
      FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        if (entryId != null) {
          reactions.forEach { summary ->
            val mine = reactionViewerId != null && reactionViewerId in summary.actorIds
            // Existing reactions stay visible when session actions are off, but their buttons are
            // disabled.
            TextButton(onClick = { onReact(entryId, summary.emoji, mine) }, enabled = sessionActionsEnabled) {
              Text("${summary.emoji} ${summary.count}" + if (mine) " ✓" else "")
            }
          }
          if (sessionActionsEnabled) {
            // Quick reactions are offered only for emojis without a summary. Example: if 👍 already
            // has one, only +❤️ is shown.
            quickReactions.filter { emoji -> reactions.none { it.emoji == emoji } }.forEach { emoji ->
              TextButton(onClick = { onReact(entryId, emoji, false) }) { Text("+$emoji") }
            }
          }
        }
        if (text.isNotBlank()) TextButton(onClick = { onReply(messageId) }) { Text(nativeStringResource("Reply")) }
        // Rewind and fork need a session entry id, not just a message id.
        if (entryId != null && sessionActionsEnabled) {
          TextButton(onClick = { onRewind(entryId) }) { Text(nativeStringResource("Rewind to here")) }
          TextButton(onClick = { onFork(entryId) }) { Text(nativeStringResource("Fork from here")) }
        }
        if (text.isNotBlank()) {
          // The message read aloud shows how far it came; a second tap stops it.
          val speech = speechState?.takeIf { it.messageId == messageId && it.isActive() }
          when (speech?.phase) {
            MessageSpeechState.Phase.Preparing -> Text(nativeStringResource("Preparing audio…"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
            MessageSpeechState.Phase.Speaking -> Text(nativeStringResource("Speaking…"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
            else -> Unit
          }
          TextButton(onClick = { onToggleListen(messageId, text) }) { Text(if (speech != null) nativeStringResource("Stop") else nativeStringResource("Listen")) }
        }
      }
    }
  }
}

@Composable
private fun ChatBubbleText(role: String, text: String) {
  // A "user" role is right-aligned on the pressed surface. Every other role is left-aligned on the
  // raised surface.
  val mine = role == "user"
  Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
    Text(
      text,
      style = ClawTheme.type.body,
      modifier = Modifier
        .background(if (mine) ClawTheme.colors.surfacePressed else ClawTheme.colors.surfaceRaised, RoundedCornerShape(12.dp))
        .padding(horizontal = 12.dp, vertical = 8.dp),
    )
  }
}

@Composable
internal fun ChatOutboxBubble(item: ChatOutboxItem, interactionsEnabled: Boolean = true, onRetry: () -> Unit, onDelete: () -> Unit) {
  Column(horizontalAlignment = Alignment.End, modifier = Modifier.fillMaxWidth()) {
    // Each attachment adds a line. Example: text "hi" with a.png gives "hi\n📎 a.png".
    ChatBubbleText("user", item.text + item.attachments.joinToString("") { "\n📎 ${it.fileName}" })
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        when (item.status) {
          ChatOutboxStatus.Queued -> nativeStringResource("Waiting to send")
          // Sending and Accepted share one label.
          ChatOutboxStatus.Sending, ChatOutboxStatus.Accepted -> nativeStringResource("Sending…")
          ChatOutboxStatus.Failed -> item.lastError ?: nativeStringResource("Not sent")
        },
        color = ClawTheme.colors.textMuted,
        style = ClawTheme.type.caption,
      )
      // Retry needs interactions enabled. Delete below appears for failed or queued items whatever
      // that flag is.
      if (item.status == ChatOutboxStatus.Failed && interactionsEnabled) {
        TextButton(onClick = onRetry) { Text(nativeStringResource("Retry")) }
      }
      if (item.status == ChatOutboxStatus.Failed || item.status == ChatOutboxStatus.Queued) {
        TextButton(onClick = onDelete) { Text(nativeStringResource("Delete")) }
      }
    }
  }
}

@Composable
private fun ChatComposer(viewModel: MainViewModel, owner: ChatComposerOwner, running: Boolean, onSend: () -> Unit) {
  val snapshot by viewModel.chatComposerState.snapshot.collectAsState()
  val allAttachments by viewModel.chatComposerState.attachments.collectAsState()
  // An owner with no entry in the composer maps gets an empty draft and no attachments.
  val draft = snapshot.drafts[owner].orEmpty()
  val attachments = allAttachments[owner].orEmpty()
  val action =
    when {
      // Content to send takes precedence over Stop, so typing during a run shows Send. Talk draws
      // no button here.
      draft.isNotBlank() || attachments.isNotEmpty() -> ChatComposerPrimaryAction.Send
      running -> ChatComposerPrimaryAction.Stop
      else -> ChatComposerPrimaryAction.None
    }
  var composerAnchor by remember { mutableStateOf<LayoutCoordinates?>(null) }
  // The composer column's coordinates are handed to the model picker as its anchor and stay null
  // until first layout.
  Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.onGloballyPositioned { composerAnchor = it }) {
    if (attachments.isNotEmpty()) {
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        attachments.forEach { attachment ->
          TextButton(onClick = { viewModel.chatComposerState.setAttachments(owner, attachments - attachment) }) {
            Text("📎 ${attachment.fileName} ✕")
          }
        }
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      OutlinedTextField(
        value = draft,
        onValueChange = { viewModel.chatComposerState.setDraft(owner, it) },
        modifier = Modifier.weight(1f),
        placeholder = { Text(nativeStringResource("Message")) },
      )
      ChatComposerModelPicker(viewModel, owner, composerAnchor)
      when (action) {
        // onSend runs first, so the reader's outbox snapshot is taken before sendChat adds the new
        // item.
        ChatComposerPrimaryAction.Send -> TextButton(onClick = { onSend(); viewModel.sendChat(owner) }) { Text(nativeStringResource("Send")) }
        ChatComposerPrimaryAction.Stop -> TextButton(onClick = ChatAbortChatAction(viewModel)) { Text(nativeStringResource("Stop")) }
        ChatComposerPrimaryAction.None, ChatComposerPrimaryAction.Talk -> Unit
      }
    }
    ChatComposerVoiceInputs(viewModel, owner)
  }
}

package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayEvent
import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.app.gateway.QuestionRecord
import ai.openclaw.app.gateway.SessionReactionsListParams
import ai.openclaw.app.gateway.SessionReactionsListResult
import ai.openclaw.app.i18n.NativeText
import ai.openclaw.app.i18n.resolveNativeText
import java.util.Base64
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The chat of the selected gateway over the operator session: one open session (key and owner
 * agent), its transcript (from the cache first, then the gateway's `chat.history`), the reply
 * being streamed through `chat` events, its branches, reactions and model. Messages go through
 * the outbox, so a message written while the gateway is away is sent once it is back.
 */
class ChatController internal constructor(
  private val scope: CoroutineScope,
  private val session: GatewaySession,
  private val outbox: ChatCommandOutbox,
  private val cache: ChatTranscriptCache,
  /** The gateway the app is pointed at, connected or not: where new messages are queued. */
  private val selectedGatewayId: () -> String?,
  /** This device's id: reactions it made carry it. */
  val reactionViewerId: () -> String?,
) {
  /** Who a session action was taken for; it is current while the same session stays open on the same connection. */
  data class SessionActionSnapshot(
    val sessionKey: String,
    val ownerAgentId: String?,
    val gatewayScope: ChatCacheScope?,
  )

  class HealthRefresh(val refreshSessions: Boolean) {
    var claimed: Boolean = false
  }

  data class ReactionTarget(val selection: SessionActionSnapshot)

  enum class HistoryRefreshPurpose { Open, RunFinished, SessionAction }

  enum class BranchRefreshPurpose { ReadOnly, Reconcile }

  /** What a session action's history refresh applied: the outbox's branch state read before it. */
  class AppliedHistory(val branchState: ChatOutboxBranchState?)

  /** A model the gateway offers for a session. */
  data class ModelChoice(val id: String, val name: String, val provider: String?)

  internal val gatewayScopeApplyLock = Any()
  internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

  private val _sessionKey = MutableStateFlow(MAIN_SESSION_KEY)
  val sessionKey: StateFlow<String> = _sessionKey.asStateFlow()
  private val _agentId = MutableStateFlow(DEFAULT_AGENT_ID)
  val agentId: StateFlow<String> = _agentId.asStateFlow()
  val mainSessionKey: String get() = MAIN_SESSION_KEY

  private val _gatewayScope = MutableStateFlow<ChatCacheScope?>(null)
  /** The connection the chat reads from, or null while disconnected. */
  val gatewayScope: StateFlow<ChatCacheScope?> = _gatewayScope.asStateFlow()
  private var connectionGeneration = 0L

  private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
  val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
  private val _streamingText = MutableStateFlow<String?>(null)
  /** The reply being streamed, as far as it came. */
  val streamingText: StateFlow<String?> = _streamingText.asStateFlow()
  private val _inFlightRuns = MutableStateFlow<List<ChatInFlightRun>>(emptyList())
  val inFlightRuns: StateFlow<List<ChatInFlightRun>> = _inFlightRuns.asStateFlow()
  private val _outboxItems = MutableStateFlow<List<ChatOutboxItem>>(emptyList())
  val outboxItems: StateFlow<List<ChatOutboxItem>> = _outboxItems.asStateFlow()
  private val _errorText = MutableStateFlow<String?>(null)
  val errorText: StateFlow<String?> = _errorText.asStateFlow()
  internal val _healthOk = MutableStateFlow(false)
  val healthOk: StateFlow<Boolean> = _healthOk.asStateFlow()
  private val _branches = MutableStateFlow<List<SessionBranch>>(emptyList())
  val branches: StateFlow<List<SessionBranch>> = _branches.asStateFlow()
  private val _sessions = MutableStateFlow<List<ChatSessionEntry>>(emptyList())
  val sessions: StateFlow<List<ChatSessionEntry>> = _sessions.asStateFlow()
  private val _models = MutableStateFlow<List<ModelChoice>>(emptyList())
  val models: StateFlow<List<ModelChoice>> = _models.asStateFlow()
  private val _sessionModel = MutableStateFlow<String?>(null)
  val sessionModel: StateFlow<String?> = _sessionModel.asStateFlow()
  internal val _canReact = MutableStateFlow(false)
  val canReact: StateFlow<Boolean> = _canReact.asStateFlow()
  internal val reactionState = ChatReactions()
  val reactions: StateFlow<Map<String, List<ChatReactionSummary>>> get() = reactionState.byMessage

  internal var pendingHealthRefresh: HealthRefresh? = null
  internal var restoreRunStateOnReconnect: Boolean = false
  private var metadataScope: ChatCacheScope? = null
  private var defaultAgentRevision = 0L
  private var historyGeneration = 0L
  private var branchSwitchGeneration = 0L
  /** Changes whenever another session is opened: a picker opened before refers to the old one. */
  val selectionGeneration: Long get() = historyGeneration
  private val flushMutex = Mutex()

  /** Follows the operator connection: [gatewayId] once connected to it, null once gone. */
  fun onConnectionChanged(gatewayId: String?) {
    val scope = synchronized(gatewayScopeApplyLock) {
      if (gatewayId == _gatewayScope.value?.gatewayId) return
      _gatewayScope.value = gatewayId?.let { ChatCacheScope(it, ++connectionGeneration) }
      publishReactionAccess()
      clearProgressState()
      if (gatewayId == null) {
        _healthOk.value = false
        restoreRunStateOnReconnect = _inFlightRuns.value.isNotEmpty()
        _inFlightRuns.value = emptyList()
        _streamingText.value = null
      } else {
        // Connected again: the error line the lost connection left goes (a failed outbox row keeps its own).
        _errorText.value = null
      }
      _gatewayScope.value
    }
    if (scope == null) return
    this.scope.launch {
      loadCachedTranscript(scope.gatewayId)
      pollHealthIfNeeded(refreshSessions = true)
      refreshHistory(HistoryRefreshPurpose.Open)
      refreshSessionBranches(currentSnapshot(), null, BranchRefreshPurpose.ReadOnly)
      refreshReactions()
      refreshProgressState()
      flushOutbox()
    }
  }

  /** The operator session's events; the chat takes `chat` (a reply streaming in) and `sessions.changed` (the session list is read again). */
  fun handleGatewayEvent(event: String, payloadJson: String?) {
    if (handleProgressEvent(event, payloadJson)) return
    if (event == GatewayEvent.SessionsChanged.rawValue) scope.launch { fetchSessions(limit = 50) }
    if (event != GatewayEvent.Chat.rawValue || payloadJson == null) return
    val payload = runCatching { json.parseToJsonElement(payloadJson).jsonObject }.getOrNull() ?: return
    if (payload.string("sessionKey") != _sessionKey.value) return
    val runId = payload.string("runId") ?: return
    when (payload.string("state")) {
      "delta" -> {
        val text = (payload["message"] as? JsonObject)?.let(::messageText).orEmpty()
        _streamingText.value = text
        _inFlightRuns.value = _inFlightRuns.value.filterNot { it.runId == runId } + ChatInFlightRun(runId, text)
      }
      "final", "aborted", "error" -> {
        if (payload.string("state") == "error") updateErrorText(payload.string("errorMessage") ?: "The reply failed.")
        synchronized(gatewayScopeApplyLock) {
          finishedRunIds += runId
          if (finishedRunIds.size > 32) finishedRunIds.remove(finishedRunIds.first())
          _inFlightRuns.value = _inFlightRuns.value.filterNot { it.runId == runId }
        }
        if (_inFlightRuns.value.isEmpty()) _streamingText.value = null
        scope.launch { refreshHistory(HistoryRefreshPurpose.RunFinished) }
      }
    }
  }

  /**
   * Queues [text] (with [attachments]) for the open session and sends it when connected. Returns
   * the outbox's answer: anything but Queued means the message was refused.
   */
  suspend fun sendMessage(
    text: String,
    attachments: List<OutboxAttachmentPayload> = emptyList(),
    idempotencyKey: String = UUID.randomUUID().toString(),
  ): ChatOutboxEnqueueResult {
    val gatewayId = selectedGatewayId() ?: return ChatOutboxEnqueueResult.Unavailable
    return queueMessage(gatewayId, _sessionKey.value, _agentId.value, text, idempotencyKey, attachments)
  }

  /** Sends every queued command of the connected gateway, oldest first. */
  suspend fun flushOutbox() {
    flushMutex.withLock {
      val gatewayId = _gatewayScope.value?.gatewayId ?: return
      outbox.expireStale(gatewayId, System.currentTimeMillis())
      for (item in outbox.load(gatewayId)) {
        if (item.status != ChatOutboxStatus.Queued) continue
        if (outbox.claimForSendingIfAttempt(item.id, item.attemptVersion, item.retryCount, item.lastError) <= 0) continue
        deliver(gatewayId, item)
      }
      reloadOutbox()
    }
  }

  private suspend fun deliver(gatewayId: String, item: ChatOutboxItem) {
    try {
      val attachments = buildJsonArray {
        outbox.loadAttachments(item.id).forEach { loaded ->
          add(buildJsonObject {
            put("type", JsonPrimitive(loaded.attachment.type))
            put("mimeType", JsonPrimitive(loaded.attachment.mimeType))
            put("fileName", JsonPrimitive(loaded.attachment.fileName))
            put("content", JsonPrimitive(Base64.getEncoder().encodeToString(loaded.bytes)))
          })
        }
      }
      val params = sessionRequestParams(item.sessionKey, item.ownerAgentId) {
        put("message", JsonPrimitive(item.text))
        put("thinking", JsonPrimitive(item.thinkingLevel))
        put("idempotencyKey", JsonPrimitive(item.id))
        if (attachments.isNotEmpty()) put("attachments", attachments)
      }
      val reply = json.parseToJsonElement(requestGatewayBound(gatewayId, "chat.send", params.toString())).jsonObject
      outbox.confirmDeliveredAttempts(mapOf(item.id to item.attemptVersion))
      // The run may have ended (and the history shown the message) before this answer came.
      synchronized(gatewayScopeApplyLock) {
        if (item.sessionKey == _sessionKey.value) {
          if (_messages.value.none { it.idempotencyKey == item.id }) {
            _messages.value = _messages.value + ChatMessage(
              role = "user",
              content = listOf(ChatMessageContent(item.text)) + chatMessageMediaParts(JsonObject(mapOf("content" to attachments))),
              timestampMs = System.currentTimeMillis(),
              idempotencyKey = item.id,
            )
          }
          reply.string("runId")?.takeIf { it !in finishedRunIds }?.let { runId ->
            if (_inFlightRuns.value.none { it.runId == runId }) _inFlightRuns.value = _inFlightRuns.value + ChatInFlightRun(runId, "")
          }
        }
      }
    } catch (err: CancellationException) {
      throw err
    } catch (err: GatewayRequestNotEnqueued) {
      // Not sent: back in the queue for the next connection.
      outbox.updateStatusIfAttempt(item.id, item.attemptVersion, ChatOutboxStatus.Queued, item.retryCount, null)
    } catch (err: Throwable) {
      outbox.updateStatusIfAttempt(item.id, item.attemptVersion, ChatOutboxStatus.Failed, item.retryCount + 1, err.message)
      updateErrorText(err.message)
    }
  }

  /** Queues a failed command again (the outbox row's retry). */
  suspend fun retryOutboxCommand(id: String) {
    val gatewayId = selectedGatewayId() ?: return
    val item = outbox.load(gatewayId).firstOrNull { it.id == id } ?: return
    outbox.requeueForRetryIfCurrent(gatewayId, id, item.attemptVersion, item.retryCount, item.lastError, System.currentTimeMillis(), item.gatedEpoch, item.ownerAgentId)
    reloadOutbox()
    flushOutbox()
    // Delivered now: the error line its failed attempt left goes.
    if (outbox.load(gatewayId).none { it.id == id }) _errorText.compareAndSet(item.lastError, null)
  }

  suspend fun deleteOutboxCommand(id: String) {
    val item = _outboxItems.value.firstOrNull { it.id == id }
    outbox.delete(id)
    reloadOutbox()
    // The error line its failed attempt left goes with it.
    item?.lastError?.let { _errorText.compareAndSet(it, null) }
  }

  suspend fun wasOutboxCommandAdmitted(commandId: String): Boolean = outbox.wasAdmitted(commandId)

  /** Stops the replies running in the open session. */
  suspend fun abort() {
    val runs = _inFlightRuns.value.map { it.runId }
    if (runs.isEmpty()) return
    abortRuns(runs, currentSnapshot())
  }

  /** Points the chat at another session (of [agentId]); its transcript loads from the cache, then the gateway. */
  fun selectSession(sessionKey: String, agentId: String = _agentId.value) {
    synchronized(gatewayScopeApplyLock) {
      if (sessionKey == _sessionKey.value && agentId == _agentId.value) return
      _sessionKey.value = sessionKey
      if (agentId != _agentId.value) defaultAgentRevision += 1
      _agentId.value = agentId
      historyGeneration += 1
      _messages.value = emptyList()
      _streamingText.value = null
      _inFlightRuns.value = emptyList()
      _branches.value = emptyList()
      _sessionModel.value = null
      _outboxItems.value = emptyList()
      _errorText.value = null
      reactionState.replaceAll(emptyMap())
      clearProgressState()
    }
    scope.launch {
      reloadOutbox()
      (_gatewayScope.value?.gatewayId ?: selectedGatewayId())?.let { loadCachedTranscript(it) }
      refreshHistory(HistoryRefreshPurpose.Open)
      refreshSessionBranches(currentSnapshot(), null, BranchRefreshPurpose.ReadOnly)
      refreshReactions()
      refreshProgressState()
    }
  }

  /**
   * Makes [leafEntryId] the session's active branch (a leaf, or an earlier entry to go on from).
   * The outbox is fenced for the switch, so no queued message goes out on the wrong branch.
   */
  suspend fun switchSessionBranch(leafEntryId: String): Boolean {
    val snapshot = currentSnapshot()
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return false
    val outboxScope = ChatOutboxScope(snapshot.sessionKey, snapshot.ownerAgentId.orEmpty())
    val lease = outbox.beginSessionMutation(gatewayId, outboxScope, System.currentTimeMillis()) ?: run {
      updateErrorText("Send or delete the queued messages of this session first.")
      return false
    }
    val generation = synchronized(gatewayScopeApplyLock) { ++branchSwitchGeneration }
    return try {
      runSwitchSessionBranch(snapshot, leafEntryId, lease, generation, historyGeneration)
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      outbox.cancelSessionMutation(gatewayId, outboxScope, lease)
      updateErrorText(err.message)
      false
    }
  }

  /** Reacts to message [messageId] with [emoji], or removes this device's reaction. */
  suspend fun setMessageReaction(messageId: String, emoji: String, remove: Boolean) {
    val write = reactionState.begin(messageId)
    try {
      runSetMessageReaction(write, ReactionTarget(currentSnapshot()), messageId, emoji, remove)
    } finally {
      reactionState.finish(write)
    }
  }

  /** Sets the model of [sessionKey]; true once the gateway took it. */
  suspend fun setSessionModelAwait(sessionKey: String, modelRef: String): Boolean =
    try {
      val params = sessionRequestParams(sessionKey, _agentId.value) { put("model", JsonPrimitive(modelRef)) }
      val reply = json.parseToJsonElement(requestGatewayBound(_gatewayScope.value?.gatewayId, "sessions.patch", params.toString())).jsonObject
      if (sessionKey == _sessionKey.value) _sessionModel.value = reply.string("model") ?: modelRef
      true
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      updateErrorText(err.message)
      false
    }

  fun clearError() {
    _errorText.value = null
  }

  internal fun currentSnapshot(): SessionActionSnapshot =
    synchronized(gatewayScopeApplyLock) { SessionActionSnapshot(_sessionKey.value, _agentId.value, _gatewayScope.value) }

  internal fun sessionRequestParams(
    sessionKey: String,
    ownerAgentId: String?,
    build: JsonObjectBuilder.() -> Unit,
  ): JsonObject = buildJsonObject {
    put("sessionKey", JsonPrimitive(sessionKey))
    ownerAgentId?.takeIf { it.isNotBlank() }?.let { put("agentId", JsonPrimitive(it)) }
    build()
  }

  /** Sends to [gatewayId]'s connection only (any live one when null). */
  internal suspend fun requestGatewayBound(gatewayId: String?, method: String, paramsJson: String): String =
    if (gatewayId == null) session.request(method, paramsJson) else session.requestForEndpoint(gatewayId, method, paramsJson)

  internal fun isCurrentSessionAction(snapshot: SessionActionSnapshot): Boolean = currentSnapshot() == snapshot

  internal fun updateLocalizedErrorText(text: NativeText) {
    _errorText.value = text.resolveNativeText()
  }

  internal fun updateErrorText(text: String?) {
    _errorText.value = text
  }

  internal fun captureRequestLease(gatewayScope: ChatCacheScope?): GatewaySession.RequestLease? =
    synchronized(gatewayScopeApplyLock) {
      if (gatewayScope == null || gatewayScope != _gatewayScope.value) return null
      session.captureRequestLease()?.takeIf { it.endpointStableId == gatewayScope.gatewayId }
    }

  /** Runs [apply] under the scope lock only while [lease] (when given) and [isCurrent] hold. */
  internal fun publishGatewayState(lease: GatewaySession.RequestLease?, isCurrent: () -> Boolean, apply: () -> Unit) {
    synchronized(gatewayScopeApplyLock) {
      if (lease != null && !lease.isCurrent()) return
      if (!isCurrent()) return
      apply()
    }
  }

  internal fun publishReactionAccess() {
    _canReact.value = _gatewayScope.value != null
  }

  internal fun isCurrentReactionTarget(target: ReactionTarget): Boolean = isCurrentSessionAction(target.selection)

  internal fun markHealthOk() {
    _healthOk.value = true
  }

  /** Polls `health` (then models and sessions) unless a poll for this selection is running. */
  suspend fun pollHealthIfNeeded(refreshSessions: Boolean) {
    val refresh = Ref.ObjectRef<HealthRefresh>()
    val requestCacheScope = Ref.ObjectRef<ChatCacheScope?>()
    val selection = Ref.ObjectRef<SessionActionSnapshot?>()
    val agentRevision = Ref.ObjectRef<Long?>()
    val shouldPoll = Ref.BooleanRef()
    val sessionKey: String
    synchronized(gatewayScopeApplyLock) {
      val pending = pendingHealthRefresh
      if (pending != null && pending.claimed) return
      refresh.element = HealthRefresh(refreshSessions || pending?.refreshSessions == true).also {
        it.claimed = true
        pendingHealthRefresh = it
      }
      requestCacheScope.element = _gatewayScope.value
      selection.element = currentSnapshot()
      agentRevision.element = defaultAgentRevision
      sessionKey = _sessionKey.value
      shouldPoll.element = true
    }
    val lease = captureRequestLease(requestCacheScope.element)
    with(HealthPoll(shouldPoll, this, lease, refresh, requestCacheScope, sessionKey, selection, agentRevision, historyGeneration)) {
      scope.invoke()
    }
  }

  internal fun pollHealthIfNeededOwnsSelection(
    requestCacheScope: Ref.ObjectRef<ChatCacheScope?>,
    sessionKey: String,
    selection: Ref.ObjectRef<SessionActionSnapshot?>,
    defaultAgentRevision: Ref.ObjectRef<Long?>,
  ): Boolean =
    requestCacheScope.element == _gatewayScope.value &&
      sessionKey == _sessionKey.value &&
      selection.element == currentSnapshot() &&
      defaultAgentRevision.element == this.defaultAgentRevision

  internal fun pollHealthIfNeededIsCurrent(
    refresh: Ref.ObjectRef<HealthRefresh>,
    requestCacheScope: Ref.ObjectRef<ChatCacheScope?>,
    sessionKey: String,
    selection: Ref.ObjectRef<SessionActionSnapshot?>,
    defaultAgentRevision: Ref.ObjectRef<Long?>,
  ): Boolean =
    pendingHealthRefresh === refresh.element &&
      pollHealthIfNeededOwnsSelection(requestCacheScope, sessionKey, selection, defaultAgentRevision)

  internal fun hasCurrentChatMetadata(): Boolean = metadataScope != null && metadataScope == _gatewayScope.value

  /** Loads the models the gateway offers (`models.list`). */
  internal suspend fun fetchChatMetadata() {
    val requestScope = _gatewayScope.value ?: return
    try {
      val reply = json.parseToJsonElement(requestGatewayBound(requestScope.gatewayId, "models.list", "{}")).jsonObject
      val models = (reply["models"] as? JsonArray).orEmpty().mapNotNull { element ->
        val model = element as? JsonObject ?: return@mapNotNull null
        val id = model.string("id") ?: return@mapNotNull null
        ModelChoice(id, model.string("name") ?: id, model.string("provider"))
      }
      publishGatewayState(null, { _gatewayScope.value == requestScope }) {
        _models.value = models
        metadataScope = requestScope
      }
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      updateErrorText(err.message)
    }
  }

  /** Loads the agent's session list (`sessions.list`) and keeps it in the cache. */
  internal suspend fun fetchSessions(limit: Int) {
    val requestScope = _gatewayScope.value ?: return
    val agentId = _agentId.value
    try {
      val params = buildJsonObject {
        put("limit", JsonPrimitive(limit))
        put("agentId", JsonPrimitive(agentId))
      }
      val reply = json.parseToJsonElement(requestGatewayBound(requestScope.gatewayId, "sessions.list", params.toString())).jsonObject
      val sessions = sessionEntries(reply, agentId)
      publishGatewayState(null, { _gatewayScope.value == requestScope && _agentId.value == agentId }) {
        _sessions.value = sessions
      }
      cache.saveSessions(requestScope.gatewayId, agentId, sessions, _sessionKey.value)
      cache.saveLastDefaultAgentId(requestScope.gatewayId, agentId)
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      updateErrorText(err.message)
    }
  }

  /** The sessions of a `sessions.list` reply, as sessions of [agentId]. */
  private fun sessionEntries(reply: JsonObject, agentId: String): List<ChatSessionEntry> =
    (reply["sessions"] as? JsonArray).orEmpty().mapNotNull { element ->
      val entry = element as? JsonObject ?: return@mapNotNull null
      ChatSessionEntry(
        key = entry.string("key") ?: return@mapNotNull null,
        displayName = entry.string("displayName"),
        updatedAtMs = entry.long("updatedAt"),
        ownerAgentId = agentId,
        pinned = (entry["pinned"] as? JsonPrimitive)?.booleanOrNull,
        unread = (entry["unread"] as? JsonPrimitive)?.booleanOrNull,
        category = entry.string("category"),
      )
    }

  /**
   * The chat of [gatewayId] as cached, shown while it is the selected gateway and not connected:
   * the session list of the agent last listed, the open session's transcript and its queued messages.
   */
  suspend fun loadCachedChat(gatewayId: String) {
    val snapshot = currentSnapshot()
    val agentId = cache.loadLastDefaultAgentId(gatewayId)
    val sessions = agentId?.let { owner -> cache.loadSessions(gatewayId, owner).map { it.copy(ownerAgentId = owner) } }.orEmpty()
    val transcript = cache.loadTranscript(gatewayId, snapshot.ownerAgentId.orEmpty(), snapshot.sessionKey).orEmpty()
    publishGatewayState(null, { _gatewayScope.value == null && selectedGatewayId() == gatewayId && isCurrentSessionAction(snapshot) }) {
      _sessions.value = sessions
      _messages.value = transcript
    }
    reloadOutbox()
  }

  private suspend fun loadCachedTranscript(gatewayId: String) {
    val snapshot = currentSnapshot()
    val cached = cache.loadTranscript(gatewayId, snapshot.ownerAgentId.orEmpty(), snapshot.sessionKey) ?: return
    publishGatewayState(null, { isCurrentSessionAction(snapshot) && _messages.value.isEmpty() }) {
      _messages.value = cached
    }
  }

  /** Reads the open session's transcript (`chat.history`); null when it could not be applied. */
  private suspend fun refreshHistory(purpose: HistoryRefreshPurpose): SessionActionSnapshot? {
    val snapshot = currentSnapshot()
    val gatewayScope = snapshot.gatewayScope ?: return null
    val generation = historyGeneration
    // Reads overlap (each finished run starts one): only the newest read may apply its transcript.
    val owner = historyRefresh.begin()
    return try {
      val params = sessionRequestParams(snapshot.sessionKey, snapshot.ownerAgentId) {}
      val reply = json.parseToJsonElement(requestGatewayBound(gatewayScope.gatewayId, "chat.history", params.toString())).jsonObject
      val history = (reply["messages"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::historyMessage) }
      var applied = false
      publishGatewayState(null, { isCurrentSessionAction(snapshot) && historyGeneration == generation && historyRefresh.isCurrent(owner) }) {
        _messages.value = history
        reply.string("model")?.let { _sessionModel.value = it }
        applied = true
      }
      if (!applied) return null
      cache.saveTranscript(gatewayScope.gatewayId, snapshot.ownerAgentId.orEmpty(), snapshot.sessionKey, history)
      if (purpose == HistoryRefreshPurpose.RunFinished) {
        // A finished run moved the session's leaf: its branch list and reactions are read again.
        refreshSessionBranches(snapshot, null, BranchRefreshPurpose.ReadOnly)
        refreshReactions()
      }
      snapshot
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      if (isCurrentSessionAction(snapshot)) updateErrorText(err.message)
      null
    }
  }

  internal suspend fun refreshHistoryForSessionAction(snapshot: SessionActionSnapshot, generation: Long): AppliedHistory? {
    if (!isCurrentSessionAction(snapshot) || historyGeneration != generation) return null
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return null
    refreshHistory(HistoryRefreshPurpose.SessionAction) ?: return null
    return AppliedHistory(outbox.branchState(gatewayId, ChatOutboxScope(snapshot.sessionKey, snapshot.ownerAgentId.orEmpty())))
  }

  /** Lists the session's branches (`sessions.branches.list`); with Reconcile, settles the outbox against them. */
  internal suspend fun refreshSessionBranches(
    snapshot: SessionActionSnapshot,
    branchState: ChatOutboxBranchState?,
    purpose: BranchRefreshPurpose,
  ): Boolean {
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return false
    return try {
      val params = sessionRequestParams(snapshot.sessionKey, snapshot.ownerAgentId) {}
      val reply = json.parseToJsonElement(requestGatewayBound(gatewayId, "sessions.branches.list", params.toString())).jsonObject
      val branches = (reply["branches"] as? JsonArray).orEmpty().mapNotNull { element ->
        val branch = element as? JsonObject ?: return@mapNotNull null
        SessionBranch(
          leafEntryId = branch.string("leafEntryId") ?: return@mapNotNull null,
          headline = branch.string("headline").orEmpty(),
          messageCount = (branch["messageCount"] as? JsonPrimitive)?.intOrNull ?: 0,
          updatedAt = branch.string("updatedAt"),
          active = (branch["active"] as? JsonPrimitive)?.booleanOrNull == true,
        )
      }
      var applied = false
      publishGatewayState(null, { isCurrentSessionAction(snapshot) }) {
        _branches.value = branches
        applied = true
      }
      if (applied && purpose == BranchRefreshPurpose.Reconcile && branchState != null) {
        outbox.reconcileBranchScope(
          gatewayId,
          ChatOutboxScope(snapshot.sessionKey, snapshot.ownerAgentId.orEmpty()),
          ChatOutboxBranchEvidence.BranchListing(branchState, branches.map { it.leafEntryId }.toSet()),
          branches.firstOrNull { it.active }?.leafEntryId,
          _messages.value.mapNotNull { it.entryId }.toSet(),
          null,
        )
      }
      applied
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      false
    }
  }

  /** Public form for the branch picker: lists the open session's branches again. */
  suspend fun refreshSessionBranches(): Boolean =
    refreshSessionBranches(currentSnapshot(), null, BranchRefreshPurpose.ReadOnly)

  internal suspend fun confirmOutboxBranchChange(
    snapshot: SessionActionSnapshot,
    leafEntryId: String,
    lease: ChatOutboxMutationLease,
  ): Boolean {
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return false
    return outbox.confirmBranchChange(
      gatewayId,
      ChatOutboxScope(snapshot.sessionKey, snapshot.ownerAgentId.orEmpty()),
      leafEntryId,
      null,
      lease,
    )
  }

  internal fun isCurrentBranchSwitch(snapshot: SessionActionSnapshot, generation: Long): Boolean =
    synchronized(gatewayScopeApplyLock) { branchSwitchGeneration == generation && isCurrentSessionAction(snapshot) }

  internal suspend fun recoverOutboxAfterSessionMutationRefreshFailure(
    snapshot: SessionActionSnapshot,
    lease: ChatOutboxMutationLease,
  ) {
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return
    outbox.demoteSessionMutationToReconciliationState(
      gatewayId,
      ChatOutboxScope(snapshot.sessionKey, snapshot.ownerAgentId.orEmpty()),
      lease,
    )
  }

  private suspend fun refreshReactions() {
    val snapshot = currentSnapshot()
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return
    try {
      val params = json.encodeToString(SessionReactionsListParams.serializer(), SessionReactionsListParams(snapshot.sessionKey, snapshot.ownerAgentId))
      val result = json.decodeFromString(SessionReactionsListResult.serializer(), requestGatewayBound(gatewayId, "session.reactions.list", params))
      publishGatewayState(null, { isCurrentSessionAction(snapshot) }) {
        reactionState.replaceAll(result.reactions.mapValues { (_, list) -> list.map { it.toChatReactionSummary() } })
      }
    } catch (err: CancellationException) {
      throw err
    } catch (_: Throwable) {
      // Reactions are optional: a gateway without them leaves the list empty.
    }
  }

  private suspend fun reloadOutbox() {
    val gatewayId = selectedGatewayId()
    _outboxItems.value =
      if (gatewayId == null) emptyList() else outbox.load(gatewayId).filter { it.sessionKey == _sessionKey.value }
  }

  private fun historyMessage(entry: JsonObject): ChatMessage? {
    val role = entry.string("role") ?: return null
    val entryId = entry.string("id")
    return ChatMessage(
      role = role,
      content = listOf(ChatMessageContent(messageText(entry))) + chatMessageMediaParts(entry),
      timestampMs = entry.long("timestamp"),
      id = entryId ?: UUID.randomUUID().toString(),
      entryId = entryId,
      runId = entry.string("runId"),
      senderLabel = entry.string("senderLabel"),
      idempotencyKey = entry.string("idempotencyKey"),
    )
  }

  /** A message's text: its text parts joined (content may also be a plain string). */
  internal fun messageText(message: JsonObject): String =
    when (val content = message["content"]) {
      is JsonPrimitive -> content.contentOrNull.orEmpty()
      is JsonArray -> content.mapNotNull { part -> (part as? JsonObject)?.takeIf { it.string("type") == "text" }?.string("text") }.joinToString("")
      else -> message.string("text").orEmpty()
    }

  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

  private fun JsonObject.long(name: String): Long? = (get(name) as? JsonPrimitive)?.longOrNull

  companion object {
    const val MAIN_SESSION_KEY = "main"
    const val DEFAULT_AGENT_ID = "main"
    const val THINKING_LEVEL = "low"
  }

  // Loaders of the timeline's images and media
  internal val imageArtifactLoader = ChatControllerImageArtifactLoader(session)
  internal val mediaArtifactLoader = ChatControllerMediaArtifactLoader(session)

  // The open session's progress: pending tool calls, progress card, best-effort history refresh, swarm sessions

  /** Who a swarm discovery is for: its retries stop once another session, agent or connection is open. */
  class SwarmRefreshLease internal constructor(
    val gatewayScope: ChatCacheScope,
    val sessionKey: String,
    val agentId: String,
    val generation: Long,
  )

  private val pendingToolCallsById = LinkedHashMap<String, ChatPendingToolCall>()
  private val _pendingToolCalls = MutableStateFlow<List<ChatPendingToolCall>>(emptyList())
  /** The tool calls of the open session's running replies (from `session.tool` events), oldest first. */
  val pendingToolCalls: StateFlow<List<ChatPendingToolCall>> = _pendingToolCalls.asStateFlow()
  private val _progressCard = MutableStateFlow<ChatProgressCard?>(null)
  /** The open session's progress card (its plan), when the agent keeps one. */
  val progressCard: StateFlow<ChatProgressCard?> = _progressCard.asStateFlow()
  private var progressCardGeneration = 0L
  private val _swarmSessions = MutableStateFlow<List<ChatSessionEntry>>(emptyList())
  /** The sessions the open one spawned (its swarm). */
  val swarmSessions: StateFlow<List<ChatSessionEntry>> = _swarmSessions.asStateFlow()
  private var swarmGeneration = 0L
  private var swarmJob: Job? = null
  private val historyRefresh = ChatTranscriptHistoryRefresh()
  /** The latest runs whose end was seen; a `chat.send` answer coming after its run's end starts nothing. */
  private val finishedRunIds = LinkedHashSet<String>()

  /** Takes the open session's tool, progress-card and message events; false for the others (and for `chat`). */
  private fun handleProgressEvent(event: String, payloadJson: String?): Boolean {
    if (payloadJson == null) return false
    val payload = runCatching { json.parseToJsonElement(payloadJson).jsonObject }.getOrNull() ?: return false
    when (event) {
      GatewayEvent.SessionTool.rawValue -> if (isOpenSession(payload)) applyToolEvent(payload)
      GatewayEvent.ProgressCardChanged.rawValue -> if (isOpenSession(payload)) scope.launch { refreshProgressCard() }
      GatewayEvent.SessionMessage.rawValue ->
        if (isOpenSession(payload)) refreshCurrentHistoryBestEffort(HistoryRefreshPurpose.SessionAction, _inFlightRuns.value.map { it.runId }.toSet())
      GatewayEvent.Chat.rawValue -> {
        // A finished reply's tool calls are part of its history from now on.
        val runId = payload.string("runId")
        if (runId != null && payload.string("state") in setOf("final", "aborted", "error")) {
          synchronized(gatewayScopeApplyLock) {
            if (pendingToolCallsById.values.removeAll { it.runId == runId }) publishPendingToolCalls()
          }
        }
        return false
      }
      else -> return false
    }
    return true
  }

  private fun isOpenSession(payload: JsonObject): Boolean =
    payload.string("sessionKey") == _sessionKey.value && (payload.string("agentId") ?: _agentId.value) == _agentId.value

  /** A tool call started (or went on, or ended): its pending entry is added or updated. */
  private fun applyToolEvent(payload: JsonObject) {
    val toolCallId = payload.string("toolCallId") ?: return
    synchronized(gatewayScopeApplyLock) {
      val call = pendingToolCallsById[toolCallId]
        ?: ChatPendingToolCall(
          toolCallId = toolCallId,
          name = payload.string("name") ?: return,
          startedAtMs = payload.long("startedAt") ?: System.currentTimeMillis(),
          runId = payload.string("runId"),
        )
      val diff = payload["diff"] as? JsonObject
      pendingToolCallsById[toolCallId] = call.copy(
        args = payload["args"] as? JsonObject ?: call.args,
        isError = (payload["isError"] as? JsonPrimitive)?.booleanOrNull ?: call.isError,
        liveDiff = diff?.let { ChatDiffStat((it["additions"] as? JsonPrimitive)?.intOrNull ?: 0, (it["deletions"] as? JsonPrimitive)?.intOrNull ?: 0) } ?: call.liveDiff,
        activity = (payload["activity"] as? JsonObject)?.let { runCatching { json.decodeFromJsonElement(ChatAgentActivity.serializer(), it) }.getOrNull() } ?: call.activity,
        isComplete = call.isComplete || payload.string("phase") == "result",
      )
      publishPendingToolCalls()
    }
  }

  private fun publishPendingToolCalls() {
    _pendingToolCalls.value = pendingToolCallsById.values.sortedWith(PendingToolCallsByStartTime())
  }

  /** Another session or connection: the progress of the one before is dropped (under the scope lock). */
  private fun clearProgressState() {
    pendingToolCallsById.clear()
    _pendingToolCalls.value = emptyList()
    _progressCard.value = null
    _swarmSessions.value = emptyList()
    progressCardGeneration += 1
    swarmGeneration += 1
    swarmJob?.cancel()
  }

  /** Reads the open session's progress card and starts discovering its swarm. */
  private suspend fun refreshProgressState() {
    refreshProgressCard()
    synchronized(gatewayScopeApplyLock) {
      val gatewayScope = _gatewayScope.value ?: return
      val lease = SwarmRefreshLease(gatewayScope, _sessionKey.value, _agentId.value, ++swarmGeneration)
      swarmJob?.cancel()
      swarmJob = scope.launch { fetchSwarmSessions(lease, 0) }
    }
  }

  /** Reads the open session's progress card (`progressCard.get`); applied only while that session stays open. */
  suspend fun refreshProgressCard() {
    val generation: Long
    val sessionKey: String
    val agentId: String
    val gatewayScope: ChatCacheScope
    synchronized(gatewayScopeApplyLock) {
      gatewayScope = _gatewayScope.value ?: return
      generation = ++progressCardGeneration
      sessionKey = _sessionKey.value
      agentId = _agentId.value
    }
    val lease = captureRequestLease(gatewayScope) ?: return
    val stillCurrent = ProgressCardRequestCheck(generation, this, sessionKey, agentId, gatewayScope)
    try {
      val params = sessionRequestParams(sessionKey, agentId) {}
      val reply = lease.request("progressCard.get", params.toString()) { send ->
        // A newer refresh (or another session) owns the card: this one is not sent.
        synchronized(gatewayScopeApplyLock) {
          if (!stillCurrent()) throw GatewayRequestNotEnqueued("progress card refresh superseded")
          send()
        }
      }
      val result = progressCardResult(json.parseToJsonElement(reply).jsonObject)
      val applyCurrent = ProgressCardApplyCheck(generation, this, sessionKey, agentId, gatewayScope)
      publishGatewayState(lease, { applyCurrent() }) {
        _progressCard.value = result.card.takeIf { result.sessionKey == null || result.sessionKey == sessionKey }
      }
    } catch (err: CancellationException) {
      throw err
    } catch (_: GatewayRequestNotEnqueued) {
      // Superseded or disconnected: whoever is current now reads the card.
    } catch (_: Throwable) {
      // No card could be read (a gateway without progress cards): none shows.
      val clearCurrent = ProgressCardClearCheck(generation, this, sessionKey, agentId, gatewayScope)
      publishGatewayState(lease, { clearCurrent() }) { _progressCard.value = null }
    }
  }

  internal fun refreshProgressCardIsCurrent(generation: Long, sessionKey: String, agentId: String, gatewayScope: ChatCacheScope): Boolean =
    synchronized(gatewayScopeApplyLock) {
      progressCardGeneration == generation && _sessionKey.value == sessionKey && _agentId.value == agentId && _gatewayScope.value == gatewayScope
    }

  private fun progressCardResult(reply: JsonObject): ChatProgressCardGetResult {
    val card = (reply["card"] as? JsonObject)?.let { card ->
      ChatProgressCard(
        revision = (card["revision"] as? JsonPrimitive)?.intOrNull ?: 0,
        updatedAt = card.long("updatedAt") ?: 0L,
        markdown = card.string("markdown"),
        steps = (card["steps"] as? JsonArray).orEmpty().mapNotNull { element ->
          val step = element as? JsonObject ?: return@mapNotNull null
          val status = when (step.string("status")) {
            "in_progress" -> ChatPlanStepStatus.InProgress
            "completed" -> ChatPlanStepStatus.Completed
            else -> ChatPlanStepStatus.Pending
          }
          ChatPlanStep(step.string("step") ?: return@mapNotNull null, status)
        },
      )
    }
    return ChatProgressCardGetResult(reply.string("sessionKey"), card)
  }

  /**
   * Reads the open session's history again in the background (news from elsewhere); a failure
   * shows no error. The running replies in [runIdsToReconcile] that the history shows finished stop
   * running.
   */
  internal fun refreshCurrentHistoryBestEffort(purpose: HistoryRefreshPurpose, runIdsToReconcile: Set<String>) {
    val refresh = synchronized(gatewayScopeApplyLock) {
      BestEffortHistoryRefresh(historyRefresh.begin(), this, _sessionKey.value, historyGeneration, purpose, runIdsToReconcile)
    }
    scope.launch { refresh() }
  }

  internal suspend fun runBestEffortHistoryRefresh(
    sessionKey: String,
    generation: Long,
    purpose: HistoryRefreshPurpose,
    runIdsToReconcile: Set<String>,
    owner: ChatTranscriptHistoryRefresh.Owner,
  ) {
    val snapshot = currentSnapshot()
    fun isCurrent() = historyRefresh.isCurrent(owner) && historyGeneration == generation && isCurrentSessionAction(snapshot)
    if (snapshot.sessionKey != sessionKey || !isCurrent()) return
    val gatewayId = snapshot.gatewayScope?.gatewayId ?: return
    try {
      val params = sessionRequestParams(sessionKey, snapshot.ownerAgentId) {}
      val reply = json.parseToJsonElement(requestGatewayBound(gatewayId, "chat.history", params.toString())).jsonObject
      val history = (reply["messages"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::historyMessage) }
      val finished = history.filter { it.role == "assistant" }.mapNotNull { it.runId }.toSet() intersect runIdsToReconcile
      var applied = false
      publishGatewayState(null, { isCurrent() }) {
        _messages.value = history
        if (finished.isNotEmpty()) {
          _inFlightRuns.value = _inFlightRuns.value.filterNot { it.runId in finished }
          if (_inFlightRuns.value.isEmpty()) _streamingText.value = null
        }
        applied = true
      }
      if (!applied) return
      cache.saveTranscript(gatewayId, snapshot.ownerAgentId.orEmpty(), sessionKey, history)
      if (purpose == HistoryRefreshPurpose.RunFinished) refreshSessionBranches(snapshot, null, BranchRefreshPurpose.ReadOnly)
    } catch (err: CancellationException) {
      throw err
    } catch (_: Throwable) {
      // Best effort: the next refresh tries again.
    }
  }

  /** Lists the sessions the open one spawned (`sessions.list` by `spawnedBy`); a failed read is tried again, later each time. */
  internal suspend fun fetchSwarmSessions(lease: SwarmRefreshLease, attempt: Int) {
    fun isCurrent() = synchronized(gatewayScopeApplyLock) {
      swarmGeneration == lease.generation && _gatewayScope.value == lease.gatewayScope &&
        _sessionKey.value == lease.sessionKey && _agentId.value == lease.agentId
    }
    if (!isCurrent()) return
    try {
      val params = buildJsonObject {
        put("agentId", JsonPrimitive(lease.agentId))
        put("spawnedBy", JsonPrimitive(lease.sessionKey))
      }
      val reply = json.parseToJsonElement(requestGatewayBound(lease.gatewayScope.gatewayId, "sessions.list", params.toString())).jsonObject
      val sessions = sessionEntries(reply, lease.agentId)
      publishGatewayState(null, { isCurrent() }) { _swarmSessions.value = sessions }
    } catch (err: CancellationException) {
      throw err
    } catch (_: Throwable) {
      if (attempt + 1 < SwarmRetryPolicy.ATTEMPTS && isCurrent()) runSwarmRetry(SwarmRetryPolicy.DELAY_MS shl attempt, lease, attempt)
    }
  }

  /** Swarm discovery: at most four reads, the first retry half a second after a failure, each later one twice as late. */
  private object SwarmRetryPolicy {
    const val ATTEMPTS = 4
    const val DELAY_MS = 500L
  }

  // Full message reads and the agent's questions
  /** A read of message [entryId] in full, for the session it was begun in. */
  class FullMessageRead internal constructor(val entryId: String, internal val selection: SessionActionSnapshot)

  /** A read of [message] in full; null for a message the gateway has not stored yet. */
  fun beginFullMessageRead(message: ChatMessage): FullMessageRead? = message.entryId?.let { FullMessageRead(it, currentSnapshot()) }

  /** The message's full content from the session's `chat.history`, or why it can't be had. */
  suspend fun readFullMessage(read: FullMessageRead): ChatFullMessageState {
    val gatewayId = read.selection.gatewayScope?.gatewayId
    if (gatewayId == null || !isCurrentSessionAction(read.selection)) return ChatFullMessageState.Unavailable(ChatFullMessageUnavailable.Disconnected)
    return try {
      val params = sessionRequestParams(read.selection.sessionKey, read.selection.ownerAgentId) {}
      val reply = json.parseToJsonElement(requestGatewayBound(gatewayId, "chat.history", params.toString())).jsonObject
      val entry = (reply["messages"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::historyMessage) }
        .firstOrNull { it.entryId == read.entryId }
      if (entry == null) ChatFullMessageState.Unavailable(ChatFullMessageUnavailable.NotFound) else ChatFullMessageState.Loaded(entry.content)
    } catch (err: CancellationException) {
      throw err
    } catch (_: GatewayRequestNotEnqueued) {
      ChatFullMessageState.Unavailable(ChatFullMessageUnavailable.Disconnected)
    } catch (_: Throwable) {
      ChatFullMessageState.Failed
    }
  }

  private val _questions = MutableStateFlow<List<ChatQuestionPrompt>>(emptyList())
  /** The agent's open questions (`question.requested` until `question.resolved`), with the user's picks. */
  val questions: StateFlow<List<ChatQuestionPrompt>> = _questions.asStateFlow()

  internal fun handleQuestionEvent(event: String, payloadJson: String?) {
    val record = payloadJson?.let { runCatching { json.decodeFromString(QuestionRecord.serializer(), it) }.getOrNull() }
    when (event) {
      GatewayEvent.QuestionRequested.rawValue -> record?.let { asked ->
        _questions.value = _questions.value.filterNot { it.record.id == asked.id } + ChatQuestionPrompt(asked)
      }
      GatewayEvent.QuestionResolved.rawValue -> {
        val id = record?.id ?: runCatching { json.parseToJsonElement(payloadJson!!).jsonObject.string("id") }.getOrNull() ?: return
        _questions.value = _questions.value.filterNot { it.record.id == id }
      }
    }
  }

  fun updateQuestionDraft(prompt: ChatQuestionPrompt, update: (ChatQuestionDraft?) -> ChatQuestionDraft) {
    _questions.value = _questions.value.map { if (it.record.id == prompt.record.id) it.copy(draft = update(it.draft)) else it }
  }

  /** Answers the question (`question.resolve` with [answers]), or skips it when [answers] is null. */
  suspend fun resolveQuestion(prompt: ChatQuestionPrompt, answers: Map<String, List<String>>?) {
    val params = buildJsonObject {
      put("id", JsonPrimitive(prompt.record.id))
      if (answers == null) put("status", JsonPrimitive("skipped"))
      else put("answers", JsonObject(answers.mapValues { (_, picked) -> JsonArray(picked.map(::JsonPrimitive)) }))
    }
    try {
      requestGatewayBound(_gatewayScope.value?.gatewayId, "question.resolve", params.toString())
      _questions.value = _questions.value.filterNot { it.record.id == prompt.record.id }
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      updateErrorText(err.message)
    }
  }

  // Messages queued for any session (a reply from a conversation notification)
  /** Queues [text] for [sessionKey] of [agentId] on [gatewayId], whichever session is open; sent once connected. */
  suspend fun queueMessage(
    gatewayId: String,
    sessionKey: String,
    agentId: String,
    text: String,
    idempotencyKey: String,
    attachments: List<OutboxAttachmentPayload> = emptyList(),
  ): ChatOutboxEnqueueResult {
    val result = outbox.enqueue(
      gatewayId = gatewayId,
      sessionKey = sessionKey,
      text = text,
      thinkingLevel = THINKING_LEVEL,
      nowMs = System.currentTimeMillis(),
      attachments = attachments,
      ownerAgentId = agentId,
      idempotencyKey = idempotencyKey,
    )
    reloadOutbox()
    if (result is ChatOutboxEnqueueResult.Queued) scope.launch { flushOutbox() }
    return result
  }
}

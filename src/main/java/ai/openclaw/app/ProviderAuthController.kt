package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.ChatController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * One provider sign-in on the gateway of [owner]: the gateway starts it (`providers.auth.start`)
 * and names the provider's sign-in page, which the user opens in the browser; the controller then
 * asks how it goes (`providers.auth.status`) until it ends, and reloads the models once signed in.
 * [cancel] ends it (`providers.auth.cancel`).
 */
class ProviderAuthController internal constructor(
  val owner: ChatComposerOwner,
  private val chat: ChatController,
  private val scope: CoroutineScope,
) {
  sealed interface State {
    data object Starting : State
    data class Page(val url: String) : State
    data object Complete : State
    /** The gateway offers no sign-in for its providers. */
    data object NoMethods : State
    data object Expired : State
    data object Failed : State
  }

  private val _state = MutableStateFlow<State>(State.Starting)
  val state: StateFlow<State> = _state.asStateFlow()
  private var sessionId: String? = null
  private var job: Job? = null

  internal fun start() {
    job = scope.launch {
      _state.value =
        try {
          run()
        } catch (err: CancellationException) {
          throw err
        } catch (_: Throwable) {
          State.Failed
        }
    }
  }

  private suspend fun run(): State {
    val started = request("providers.auth.start", buildJsonObject {})
    val id = started.string("sessionId") ?: return State.NoMethods
    val url = started.string("url") ?: return State.NoMethods
    sessionId = id
    _state.value = State.Page(url)
    while (true) {
      delay(STATUS_POLL_MS)
      when (request("providers.auth.status", buildJsonObject { put("sessionId", JsonPrimitive(id)) }).string("status")) {
        "pending" -> continue
        "complete" -> {
          sessionId = null
          chat.fetchChatMetadata()
          return State.Complete
        }
        "expired" -> return State.Expired
        else -> return State.Failed
      }
    }
  }

  /** Stops following the sign-in and ends it on the gateway. */
  fun cancel() {
    job?.cancel()
    val id = sessionId ?: return
    sessionId = null
    scope.launch { runCatching { request("providers.auth.cancel", buildJsonObject { put("sessionId", JsonPrimitive(id)) }) } }
  }

  private suspend fun request(method: String, params: JsonObject): JsonObject =
    json.parseToJsonElement(chat.requestGatewayBound(owner.gatewayId, method, params.toString())).jsonObject

  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

  private companion object {
    const val STATUS_POLL_MS = 2_000L
    val json = Json { ignoreUnknownKeys = true }
  }
}

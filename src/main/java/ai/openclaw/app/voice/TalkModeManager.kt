package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.app.gateway.TalkSessionCancelOutputResult
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Retries without a language when the gateway rejects the language parameter.
internal suspend fun requestPhoneRealtimeSessionWithLanguageFallback(
  language: String?,
  request: suspend (String?) -> String,
): String {
  return try {
    request(language)
  } catch (err: GatewayRequestRejected) {
    // Retry only when a language was sent and the rejection blames session params; anything else
    // is rethrown.
    if (language != null && err.gatewayError.isUnsupportedSessionLanguageParam()) {
      return request(null)
    }
    throw err
  }
}

internal fun requireAcceptedRealtimeOutputCancellation(
  response: String,
  turnId: String?,
): TalkSessionCancelOutputResult {
  val result = Json.decodeFromString<TalkSessionCancelOutputResult>(response)
  check(result.ok) { "talk.session.cancelOutput was not accepted" }
  // A null status is accepted; other values outside the three known ones throw.
  result.status?.let { status ->
    check(status == "applied" || status == "idle" || status == "stale") {
      "unknown talk.session.cancelOutput status"
    }
  }
  // A missing turnId on either side skips the match check.
  check(turnId == null || result.turnId == null || result.turnId == turnId) {
    "talk.session.cancelOutput turnId did not match"
  }
  return result
}

private fun GatewaySession.ErrorShape.isUnsupportedSessionLanguageParam(): Boolean {
  // Uses the root locale so the check doesn't vary with the device locale.
  return code == "INVALID_REQUEST" &&
    message.lowercase(Locale.ROOT).contains("invalid talk.session.create params")
}

/*
 * Sets a session's model through chat and returns the awaited Boolean result.
 */
package ai.openclaw.app

suspend fun NodeRuntime.setWearSessionModel(sessionKey: String, modelRef: String): Boolean =
  chat.setSessionModelAwait(sessionKey = sessionKey, modelRef = modelRef)

package ai.openclaw.app

internal suspend fun NodeRuntime.requestSystemAgentScreenshot(
  method: String,
  paramsJson: String,
  timeoutMs: Long,
  enqueue: ((() -> Unit) -> Unit),
): String {
  // Enqueue an empty task, then hand the request to the screenshot requester.
  enqueue {}
  // The enqueue call has returned before the screenshot request is made.
  return screenshotRequester(method, paramsJson, timeoutMs)
}

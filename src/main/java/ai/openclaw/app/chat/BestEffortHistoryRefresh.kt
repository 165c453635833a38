/*
 * Defers one best-effort history refresh: the captured session key, generation, purpose, run IDs
 * and owner go unchanged to the controller when invoked.
 */
package ai.openclaw.app.chat

internal class BestEffortHistoryRefresh(
  private val owner: ChatTranscriptHistoryRefresh.Owner,
  private val controller: ChatController,
  private val sessionKey: String,
  private val generation: Long,
  private val purpose: ChatController.HistoryRefreshPurpose,
  private val runIdsToReconcile: Set<String>,
) {

  suspend operator fun invoke() {
    controller.runBestEffortHistoryRefresh(sessionKey, generation, purpose, runIdsToReconcile, owner)
  }
}

/*
 * Removes one session, identified by gateway, agent and key, deleting its session row before its
 * transcript.
 */
package ai.openclaw.app.chat

import androidx.room3.TransactionScope

internal class DeleteSessionTransaction(
  private val dao: ChatCacheDao,
  private val gateway: String,
  private val agent: String,
  private val key: String,
) {
  suspend operator fun invoke(scope: TransactionScope<Unit>) {
    dao.deleteSessionRow(gateway, agent, key)
    dao.deleteTranscript(gateway, agent, key)
  }
}

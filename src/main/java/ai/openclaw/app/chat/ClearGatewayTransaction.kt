/*
 * Removes everything cached for one gateway: its messages, then its session rows, then its owner
 * record, all through the dao.
 */
package ai.openclaw.app.chat

import androidx.room3.TransactionScope

internal class ClearGatewayTransaction(
  private val dao: ChatCacheDao,
  private val gateway: String,
) {
  suspend operator fun invoke(scope: TransactionScope<Unit>) {
    dao.deleteMessages(gateway)
    dao.deleteSessionsForGateway(gateway)
    dao.deleteGatewayOwner(gateway)
  }
}

/*
 * Expires a gateway's outbox commands dated at or before a cutoff, giving each status its own
 * error text.
 */
package ai.openclaw.app.chat

internal class ExpireStaleWork(
  private val dao: ChatOutboxDao,
  private val gateway: String,
  private val cutoff: Long,
) {
  suspend fun invoke() {
    val statuses =
      listOf(
        ChatOutboxStatus.Queued to "expired",
        ChatOutboxStatus.Accepted to "delivery unconfirmed; retry manually",
      )
    // Queued rows get "expired"; accepted rows are told to retry manually.
    for ((status, error) in statuses) {
      dao.expireStatusAtOrBefore(gateway, cutoff, status.dbValue, error)
    }
  }
}

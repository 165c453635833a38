/*
 * Loads every outbox command stored for one gateway, together with its attachments, delivery state
 * and epoch. It runs on a pooled connection and calls the outbox's locked helpers on that same
 * connection.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection

internal class LoadOutboxWork(
  private val database: ClientStateDatabase,
  private val gateway: String,
  private val outbox: RoomChatCommandOutbox,
) : suspend (PooledConnection) -> List<ChatOutboxItem> {
  override suspend fun invoke(connection: PooledConnection): List<ChatOutboxItem> {
    val dao = database.outboxDao()
    val entities = dao.commands(gateway)
    // With no commands, it returns at once and skips the attachment query.
    if (entities.isEmpty()) return emptyList()
    // One query fetches attachments for all command ids; commands with none get an empty list.
    val attachmentsByCommand =
      dao
        .attachmentsForCommands(entities.map { it.id })
        .groupBy { it.commandId }
    return buildList(entities.size) {
      for (entity in entities) {
        // Each entity's scope is ensured before its delivery state. checkNotNull throws
        // IllegalStateException if the ensured state or the re-read state is null.
        val scope = entity.branchScope()
        with(outbox) { connection.ensureBranchScopeLocked(gateway, scope) }
        val state = with(outbox) { connection.ensureDeliveryStateLocked(entity, scope) }
        val deliveryState = checkNotNull(with(outbox) { connection.readDeliveryStateLocked(entity.id) })
        add(entity.toItem(attachmentsByCommand[entity.id].orEmpty(), deliveryState, checkNotNull(state).epoch))
      }
    }
  }
}

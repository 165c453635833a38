package ai.openclaw.app.chat

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The chat's two databases, opened on first use: client-state.db (the outbox) and
 * gateway-cache.db (transcripts). The first opening imports the legacy chat database once and
 * fails the commands a previous run left sending.
 */
class ChatDatabases(private val context: Context) {
  private val lock = Mutex()
  private var opened: Pair<ClientStateDatabase, GatewayCacheDatabase>? = null

  suspend fun clientState(): ClientStateDatabase = open().first

  suspend fun gatewayCache(): GatewayCacheDatabase = open().second

  private suspend fun open(): Pair<ClientStateDatabase, GatewayCacheDatabase> = lock.withLock {
    opened ?: run {
      val clientState = ClientStateDatabase.open(context)
      val gatewayCache = GatewayCacheDatabase.open(context)
      importLegacyChatDatabaseOnce(context, clientState, gatewayCache)
      RoomChatCommandOutbox(clientState).failSendingAfterRestart()
      (clientState to gatewayCache).also { opened = it }
    }
  }
}

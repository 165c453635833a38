/*
 * Wraps an already open database as a suspending supplier that always returns it.
 */
package ai.openclaw.app.chat

internal class GatewayDatabaseProvider(
  private val database: GatewayCacheDatabase,
) : suspend () -> GatewayCacheDatabase {
  override suspend fun invoke(): GatewayCacheDatabase = database
}

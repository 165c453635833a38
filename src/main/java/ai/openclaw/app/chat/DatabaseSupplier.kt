/*
 * Wraps a given database in a suspend supplier that returns it.
 */
package ai.openclaw.app.chat

internal fun databaseSupplier(
  database: ClientStateDatabase,
): suspend () -> ClientStateDatabase = { database }

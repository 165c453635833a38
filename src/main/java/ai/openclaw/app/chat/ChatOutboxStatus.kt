/*
 * Outbox delivery states, each paired with the string stored in the database.
 */
package ai.openclaw.app.chat

enum class ChatOutboxStatus(internal val dbValue: String) {
  Queued("queued"),
  Sending("sending"),
  Accepted("accepted"),
  Failed("failed");

  companion object {
    /**
     * Any unmatched stored value, such as "sent", falls back to Failed instead of throwing.
     */
    fun fromDb(value: String): ChatOutboxStatus =
      entries.firstOrNull { it.dbValue == value } ?: Failed
  }
}

/*
 * Maps random UUID tokens to notification targets, keeps at most capacity entries, and take hands
 * each target out once before removing it.
 */
package ai.openclaw.app

import java.util.LinkedHashMap
import java.util.UUID

class ConversationNotificationLaunchStore(
  private val capacity: Int = 32,
) {
  init {
    require(capacity > 0)
  }

  private val targets = LinkedHashMap<String, ConversationNotificationTarget>()

  fun put(target: ConversationNotificationTarget): String = synchronized(this) {
    var token: String
    do {
      token = UUID.randomUUID().toString()
    } while (targets.containsKey(token))
    // Eviction follows insertion order: with capacity 32 and 32 entries, the oldest token is
    // dropped before the new one is added.
    while (targets.size >= capacity) {
      targets.remove(targets.keys.first())
    }
    targets[token] = target
    token
  }

  @Synchronized
  fun take(token: String): ConversationNotificationTarget? = targets.remove(token)
}

/*
 * Immutable value bundling five fields, where only updatedAt may be null.
 */
package ai.openclaw.app.chat

/**
 * Being a data class, equality and copy cover all five properties.
 */
data class SessionBranch(
  val leafEntryId: String,
  val headline: String,
  val messageCount: Int,
  val updatedAt: String?,
  val active: Boolean,
)

/*
 * Names the two placements a chat draft's text can take.
 */
package ai.openclaw.app

enum class ChatDraftPlacement {
  Replace,
  BeforeExisting,
}

package ai.openclaw.app

/**
 * Skill reference by slug; ownerHandle may be null.
 */
private data class ClawHubSkillReference(
  val slug: String,
  /** Owner segment of the reference, if known. */
  val ownerHandle: String?,
)

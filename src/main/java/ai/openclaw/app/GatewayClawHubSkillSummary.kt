/*
 * Holds one skill listing and derives the reference, detail readability and unscanned-source flag
 * from its nullable fields.
 */
package ai.openclaw.app

data class GatewayClawHubSkillSummary(
  val slug: String,
  val installRef: String?,
  val installOnly: Boolean?,
  val trustState: String?,
  val displayName: String,
  val summary: String?,
  val version: String?,
) {
  /**
   * A blank installRef such as "  " falls back to slug.
   */
  val reference: String
    get() = installRef?.trim()?.takeIf { it.isNotEmpty() } ?: slug

  /**
   * A null installOnly still allows details.
   */
  val canReadDetails: Boolean
    get() = installOnly != true

  val isUnscannedSource: Boolean
    get() = trustState == "not-scanned-by-clawhub"
}

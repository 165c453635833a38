package ai.openclaw.wear.shared

import kotlinx.serialization.Serializable

enum class WearReplyTextStatus {
  Unsupported,
}

/** One page of a reply's full text; [nextOffsetBytes] is where the next page starts, if one follows. */
@Serializable
data class WearReplyTextPage(
  val status: WearReplyTextStatus,
  val text: String = "",
  val nextOffsetBytes: Int? = null,
)

/*
 * Holds one encoded photo as base64 text with its width and height.
 */
package ai.openclaw.app.node

import kotlinx.serialization.Serializable

/**
 * Input without createdAt still decodes, leaving it null.
 */
@Serializable
data class EncodedPhotoPayload(
  val format: String,
  val base64: String,
  val width: Int,
  val height: Int,
  val createdAt: String? = null,
)

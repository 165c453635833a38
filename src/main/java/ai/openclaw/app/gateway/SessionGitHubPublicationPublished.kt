/*
 * Carries a publication result with its request id, repository, branch, head commit and URL;
 * publisher and effect default to null, so input may omit them.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically, "published" is the type value that selects this class.
 */
@SerialName("published")
@Serializable
data class SessionGitHubPublicationPublished(
    val requestId: String,
    val publisher: SessionGitHubPublicationPublishedPublisher? = null,
    val effect: SessionGitHubPublicationPublishedEffect? = null,
    val url: String,
    val repository: String,
    val branch: String,
    val headCommit: String,
) : SessionGitHubPublicationResult

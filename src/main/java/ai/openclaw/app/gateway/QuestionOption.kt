/*
 * A serializable option record in which only label is required; every other field defaults to null
 * when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class QuestionOption(
    val label: String,
    val description: String? = null,
    val value: String? = null,
    val thumbnail: String? = null,
    val resourceUri: String? = null,
    val preview: JsonElement? = null,
)

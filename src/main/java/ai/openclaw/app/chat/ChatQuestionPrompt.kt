package ai.openclaw.app.chat

import ai.openclaw.app.gateway.QuestionRecord

/** A question record the agent asks in a session, with the user's answer so far. */
data class ChatQuestionPrompt(val record: QuestionRecord, val draft: ChatQuestionDraft? = null)

/** The options picked so far, by question id. */
data class ChatQuestionDraft(val answers: Map<String, List<String>> = emptyMap())

/** An inline widget's resource: its address and, once resolved, its content. */
data class ChatWidgetResource(val uri: String, val mimeType: String? = null, val text: String? = null)

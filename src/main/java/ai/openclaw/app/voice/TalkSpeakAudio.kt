/*
 * Speech audio decoded from a talk.speak reply, with its optional format, MIME type and extension.
 */
package ai.openclaw.app.voice

data class TalkSpeakAudio(val bytes: ByteArray, val outputFormat: String?, val mimeType: String?, val fileExtension: String?)

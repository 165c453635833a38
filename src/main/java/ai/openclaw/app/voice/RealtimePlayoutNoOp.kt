/*
 * Provides a suspend callback on the TalkModeManager companion that does nothing when called.
 */
package ai.openclaw.app.voice

private val TalkModeManager.Companion.realtimePlayoutNoOp: suspend () -> Unit get() = {}

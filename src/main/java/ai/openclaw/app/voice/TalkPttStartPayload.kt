package ai.openclaw.app.voice

/**
 * Serializes to a single-field object, e.g. captureId "c1" gives {"captureId":"c1"}.
 */
internal data class TalkPttStartPayload(val captureId: String) {
  fun toJson(): String = """{"captureId":"$captureId"}"""
}

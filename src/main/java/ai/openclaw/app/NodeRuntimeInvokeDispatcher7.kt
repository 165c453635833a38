package ai.openclaw.app

/**
 * Each read yields a fresh reference bound to this runtime's check.
 */
private val NodeRuntime.voiceWakeCapabilityChecker: () -> Boolean
  get() = this::isVoiceWakeCapabilityEnabled

/*
 * Exposes the runtime's voice wake capability check as a function value.
 */
package ai.openclaw.app

internal val NodeRuntime.voiceWakeCapabilityChecker: () -> Boolean
  get() = this::isVoiceWakeCapabilityEnabled

/*
 * Exposes the runtime's camera audio capture toggle as a reusable function value.
 */
package ai.openclaw.app

private val NodeRuntime.cameraAudioCaptureSetter: (Boolean) -> Boolean
  get() = this::setCameraAudioCaptureActive

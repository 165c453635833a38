package ai.openclaw.app.gateway

/** Gateway methods the app names through this enum (most are sent by their literal name). */
enum class GatewayMethod(val rawValue: String) {
  SessionsObserverVisibility("sessions.observer.visibility"),
}

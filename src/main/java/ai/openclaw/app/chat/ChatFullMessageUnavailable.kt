package ai.openclaw.app.chat

/** Reasons for not having the complete message available. */
enum class ChatFullMessageUnavailable {
  GatewayUpdate,
  Disconnected,
  NotFound,
  TooLarge,
}

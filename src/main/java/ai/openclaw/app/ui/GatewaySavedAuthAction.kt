package ai.openclaw.app.ui

/** What saving a gateway does with the credentials already saved for it. */
enum class GatewaySavedAuthAction {
  /** Keep the saved credentials. */
  PRESERVE,
  /** Replace them with the ones entered now. */
  REPLACE_ENDPOINT,
}

package ai.openclaw.app.chat

// Signals that the gateway does not support `sessions.branches.list`.
internal class BranchListingUnsupportedException : IllegalStateException(
  "sessions.branches.list is not supported by this gateway"
)

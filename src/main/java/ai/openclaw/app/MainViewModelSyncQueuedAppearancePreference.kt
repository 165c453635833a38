package ai.openclaw.app

/** Passes one queued appearance preference on to the runtime profile. */
internal suspend fun syncQueuedAppearancePreference(runtime: NodeRuntime, key: String, value: String) {
  // Forwarded as given; key and value are not checked here.
  runtime.setProfileAppearancePreference(key = key, value = value)
}

package ai.openclaw.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * Sends the queued appearance preferences to the gateway profile while a gateway is connected. A
 * preference that fails stays queued and goes again with the next change or connection.
 */
internal suspend fun MainViewModel.syncAppearancePreferences() {
  combine(prefs.pendingAppearancePreferences, gatewayConnection) { pending, connection -> pending.takeIf { connection.isConnected } }
    .collectLatest { pending ->
      val runtime = nodeApp.runtime.value ?: return@collectLatest
      for ((key, value) in pending.orEmpty()) {
        try {
          syncQueuedAppearancePreference(runtime, key, value)
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          return@collectLatest
        }
        prefs.acknowledgeAppearancePreference(key, value)
      }
    }
}

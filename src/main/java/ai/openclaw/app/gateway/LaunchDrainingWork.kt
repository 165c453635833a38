package ai.openclaw.app.gateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches [block] and runs it under [NonCancellable], so work that has started
 * finishes even when the connection's scope is cancelled.
 */
internal fun GatewaySession.Connection.launchDrainingWork(
  block: suspend CoroutineScope.() -> Unit,
) = scope.launch { withContext(NonCancellable, block) }

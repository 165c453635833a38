/*
 * Returns this registry's isCurrent as a bound suspend function reference.
 */
package ai.openclaw.app

import ai.openclaw.app.wear.WearRealtimeAttemptOwner
import ai.openclaw.app.wear.WearRealtimeChannelRegistry

internal fun WearRealtimeChannelRegistry.wearRealtimeCurrentCheck(): suspend (WearRealtimeAttemptOwner) -> Boolean = ::isCurrent

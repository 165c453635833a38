/*
 * Pairs an attempt owner with whether this claim newly acquired it.
 */
package ai.openclaw.app.wear

data class WearRealtimeChannelClaim(
  val owner: WearRealtimeAttemptOwner,
  val newlyAcquired: Boolean,
)

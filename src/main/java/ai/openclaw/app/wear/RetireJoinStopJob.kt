package ai.openclaw.app.wear

import kotlinx.coroutines.Job

internal suspend fun retireJoinStopJob(stopJob: Job) {
  // Suspends until stopJob finishes; retireConnection bounds this wait with a timeout.
  stopJob.join()
}

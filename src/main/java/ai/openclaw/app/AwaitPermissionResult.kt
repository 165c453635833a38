/*
 * Suspends until the pending request's deferred completes, then returns its map.
 */
package ai.openclaw.app

internal suspend fun awaitPermissionResult(
  request: PermissionRequester.PendingPermissionRequest,
): Map<String, Boolean> = request.deferred.await()

/*
 * Accepts a host unless it equals rejected or its activity is finishing or destroyed.
 */
package ai.openclaw.app

internal fun isUsableActivityHost(
  active: PermissionRequester.ActivityHost,
  rejected: PermissionRequester.ActivityHost?,
): Boolean =
  active != rejected &&
    !active.activity.isFinishing &&
    !active.activity.isDestroyed

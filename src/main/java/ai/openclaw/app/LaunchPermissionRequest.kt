/*
 * Hands the permissions to the host's launcher with the request code, doing nothing once that host
 * is no longer current.
 */
package ai.openclaw.app

internal fun PermissionRequester.launchPermissionRequest(
  active: PermissionRequester.ActivityHost,
  permissions: List<String>,
  requestCode: Int,
) {
  if (!isCurrentActiveHost(active)) return
  active.permissionRequestLauncher(permissions.toTypedArray(), requestCode)
}

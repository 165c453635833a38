/*
 * Null means the host is no longer current; otherwise true if any listed permission needs a
 * rationale, false for an empty list.
 */
package ai.openclaw.app

import androidx.core.app.ActivityCompat

internal fun PermissionRequester.needsRationale(
  active: PermissionRequester.ActivityHost,
  permissions: List<String>,
): Boolean? {
  if (!isCurrentActiveHost(active)) return null
  return permissions.any { permission ->
    ActivityCompat.shouldShowRequestPermissionRationale(active.activity, permission)
  }
}

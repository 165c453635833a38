/*
 * Adapts setPhotoAccess to a (Boolean) -> Unit callback, forwarding the context, the photo
 * permission launcher, the permission list and the requested flag.
 */
package ai.openclaw.app.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PhotoAccessHandler(
  private val context: Context,
  private val photoPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  private val photoPermissions: List<String>,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    setPhotoAccess(
      context,
      photoPermissionLauncher,
      photoPermissions,
      enabled,
    )
  }
}

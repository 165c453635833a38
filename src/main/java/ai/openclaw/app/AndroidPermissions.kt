package ai.openclaw.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

fun hasPermission(context: Context, permission: String): Boolean =
  ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Full or (Android 14+) user-selected access to the photo library. */
fun hasPhotoReadPermission(context: Context): Boolean =
  when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
      hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ||
        hasPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
    else -> hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
  }

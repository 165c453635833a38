/*
 * Returns the activity's display rotation as a Surface.ROTATION_* value, using the display
 * property on API 30+ and defaultDisplay before that.
 */
package ai.openclaw.app.ui.chat

import android.os.Build
import android.view.Surface
import androidx.activity.ComponentActivity

@Suppress("DEPRECATION")
internal fun ComponentActivity.currentDisplayRotation(): Int =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    // No display yields ROTATION_0.
    display?.rotation ?: Surface.ROTATION_0
  } else {
    windowManager.defaultDisplay.rotation
  }

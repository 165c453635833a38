/*
 * Checks the camera rationale path of the app's permission requester. When a rationale is
 * required, requestIfMissing first shows a dialog. Accepting it leads to a system permission
 * request whose result completes the call. Declining completes the call as not granted without a
 * request. The call runs on Dispatchers.Main.immediate, so it starts at once on the Robolectric
 * main thread, and idling the looper lets it finish.
 */
package ai.openclaw.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PermissionRequesterTest {
  private val camera = Manifest.permission.CAMERA

  @get:Rule val app = LaunchedApp()

  @Test
  fun rationaleDialogLeadsToTheSystemRequestOrDeclinesIt() {
    val activity = app.activity
    val requester = (activity.application as NodeApp).permissionRequester
    // Makes the requester show its rationale dialog before asking.
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(camera, true)
    val scope = CoroutineScope(Dispatchers.Main.immediate)

    val granted = scope.async { requester.requestIfMissing(listOf(camera), "Photos need the camera.") }
    clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(camera), request.requestedPermissions.toList())
    shadowOf(activity.application).grantPermissions(camera)
    activity.onRequestPermissionsResult(request.requestCode, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_GRANTED))
    // Resumes the suspended call, so granted has completed before getCompleted reads it;
    // getCompleted throws if it has not.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(mapOf(camera to true), granted.getCompleted())

    shadowOf(activity.application).denyPermissions(camera)
    val declined = scope.async { requester.requestIfMissing(listOf(camera), "Photos need the camera.") }
    clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
    assertEquals(mapOf(camera to false), declined.getCompleted())
    // The same last request object shows that declining made no new system request.
    assertSame(request, shadowOf(activity).lastRequestedPermission)
  }
}

package ai.openclaw.app.node

import android.content.pm.ApplicationInfo
import kotlinx.serialization.Serializable

/** The apps installed on this phone, as the node's apps command lists them. */
interface DeviceAppSource {
  fun listApps(includeNonLaunchable: Boolean): List<DeviceAppEntry>
}

@Serializable
data class DeviceAppEntry(
  val label: String,
  val packageName: String,
  val systemApp: Boolean,
  val enabled: Boolean,
  val launchable: Boolean,
)

/** True for an app of the system image, updated or not. */
internal fun ApplicationInfo.isSystemDeviceApp(): Boolean =
  flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

/*
 * Lists installed apps for a DeviceAppSource. It first collects the packages that have launcher
 * activities, then takes either all installed applications or only those launchable packages. Each
 * ApplicationInfo becomes an entry, which is marked launchable if its package is in that launcher
 * set. Results are deduplicated by package name and sorted.
 */
package ai.openclaw.app.node

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal class AndroidDeviceAppSource(private val appContext: Context) : DeviceAppSource {
  override fun listApps(includeNonLaunchable: Boolean): List<DeviceAppEntry> {
    val packageManager = appContext.packageManager
    val launchIntent =
      Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
      }
    // The package names are trimmed and blank ones are dropped. As a set, an app with several
    // launcher activities counts once.
    val launchablePackages =
      packageManager
        .queryIntentActivities(launchIntent, PackageManager.MATCH_ALL)
        .mapNotNull { resolveInfo ->
          resolveInfo.activityInfo?.packageName?.trim()?.takeIf { packageName -> packageName.isNotEmpty() }
        }.toSet()

    val apps =
      if (includeNonLaunchable) {
        visibleInstalledApplications(packageManager)
      } else {
        // Packages that can no longer be resolved are skipped.
        launchablePackages.mapNotNull { packageName ->
          runCatching { packageManager.getApplicationInfo(packageName, 0) }.getOrNull()
        }
      }

    // The first entry for each package is kept. Sorting ignores case in the label, with the
    // package name breaking ties, so "camera" comes before "Clock".
    return apps
      .mapNotNull { appInfo -> appInfo.entryFor(packageManager, launchablePackages) }
      .distinctBy(DeviceAppEntry::packageName)
      .sortedWith(compareBy<DeviceAppEntry> { entry -> entry.label.lowercase() }.thenBy(DeviceAppEntry::packageName))
  }

  private fun ApplicationInfo.entryFor(
    packageManager: PackageManager,
    launchablePackages: Set<String>,
  ): DeviceAppEntry? {
    val packageName = packageName?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // A blank label falls back to the package name.
    val label = packageManager.getApplicationLabel(this).toString().trim().ifEmpty { packageName }
    return DeviceAppEntry(
      label = label,
      packageName = packageName,
      systemApp = isSystemDeviceApp(),
      enabled = enabled,
      launchable = launchablePackages.contains(packageName),
    )
  }

  @Suppress("DEPRECATION")
  private fun visibleInstalledApplications(
    packageManager: PackageManager,
  ): List<ApplicationInfo> =
    packageManager.getInstalledApplications(PackageManager.MATCH_ALL)
}

/*
 * Captures which Android permissions the app holds at one moment, as serializable data the node
 * can report. readAndroidPermissionSnapshot queries the platform on each call and fills an
 * AndroidPermissionSnapshot. The data class does no checking of its own, so a snapshot goes stale
 * once the user grants or revokes anything and must be read again. Several flags combine a grant
 * with a caller-supplied switch, so a flag can be false even when Android has granted the
 * permission.
 */
package ai.openclaw.app.node

import ai.openclaw.app.hasPermission
import ai.openclaw.app.hasPhotoReadPermission
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.serialization.Serializable

/**
 * The SMS, call log, photos and background location switches each short-circuit their flags to
 * false before the permission is queried; for example, smsEnabled = false gives false for both SMS
 * flags whatever the grant state.
 */
internal fun readAndroidPermissionSnapshot(
  context: Context,
  smsEnabled: Boolean,
  callLogEnabled: Boolean,
  photosEnabled: Boolean,
  backgroundLocationEnabled: Boolean,
): AndroidPermissionSnapshot {
  val hasFineLocation = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
  val hasCoarseLocation = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
  // The SMS flags also need the telephony feature, so a device without it reports no SMS access
  // even with SEND_SMS granted.
  val hasTelephonyFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
  val hasCameraPermission = hasPermission(context, Manifest.permission.CAMERA)
  val hasRecordAudioPermission = hasPermission(context, Manifest.permission.RECORD_AUDIO)
  // Precise location reflects the fine grant only, and background location is true only when a
  // foreground location grant is also held. Before API 33 (TIRAMISU) there is no runtime
  // POST_NOTIFICATIONS permission, so that flag is true there without a check.
  return AndroidPermissionSnapshot(
    hasCameraPermission = hasCameraPermission,
    hasRecordAudioPermission = hasRecordAudioPermission,
    hasAnyLocationPermission = hasFineLocation || hasCoarseLocation,
    hasPreciseLocationPermission = hasFineLocation,
    hasBackgroundLocationPermission =
      backgroundLocationEnabled &&
        (hasFineLocation || hasCoarseLocation) &&
        hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
    hasSendSmsPermission =
      smsEnabled &&
        hasTelephonyFeature &&
        hasPermission(context, Manifest.permission.SEND_SMS),
    hasReadSmsPermission =
      smsEnabled &&
        hasTelephonyFeature &&
        hasPermission(context, Manifest.permission.READ_SMS),
    hasNotificationListenerAccess =
      DeviceNotificationListenerService.isAccessEnabled(context),
    hasPostNotificationsPermission =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        hasPermission(context, Manifest.permission.POST_NOTIFICATIONS),
    hasPhotosPermission = photosEnabled && hasPhotoReadPermission(context),
    hasReadContactsPermission = hasPermission(context, Manifest.permission.READ_CONTACTS),
    hasWriteContactsPermission = hasPermission(context, Manifest.permission.WRITE_CONTACTS),
    hasReadCalendarPermission = hasPermission(context, Manifest.permission.READ_CALENDAR),
    hasWriteCalendarPermission = hasPermission(context, Manifest.permission.WRITE_CALENDAR),
    hasCallLogPermission =
      callLogEnabled && hasPermission(context, Manifest.permission.READ_CALL_LOG),
    hasActivityRecognitionPermission =
      hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION),
  )
}

/** The Android permissions (and switched-on features) the node reports with its capabilities. */
@Serializable
internal data class AndroidPermissionSnapshot(
  val hasCameraPermission: Boolean,
  val hasRecordAudioPermission: Boolean,
  val hasAnyLocationPermission: Boolean,
  val hasPreciseLocationPermission: Boolean,
  val hasBackgroundLocationPermission: Boolean,
  val hasSendSmsPermission: Boolean,
  val hasReadSmsPermission: Boolean,
  val hasNotificationListenerAccess: Boolean,
  val hasPostNotificationsPermission: Boolean,
  val hasPhotosPermission: Boolean,
  val hasReadContactsPermission: Boolean,
  val hasWriteContactsPermission: Boolean,
  val hasReadCalendarPermission: Boolean,
  val hasWriteCalendarPermission: Boolean,
  val hasCallLogPermission: Boolean,
  val hasActivityRecognitionPermission: Boolean,
)

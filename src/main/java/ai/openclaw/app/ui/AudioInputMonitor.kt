/*
 * Tracks the phone's audio input devices and hands the full list to onInputs. It does so once at
 * construction and again on every device-added or device-removed event. Callbacks run on the main
 * looper, and close stops them.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.i18n.nativeString
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/** A microphone the preferred-input setting can pick; [id] is its AudioDeviceInfo id. */
internal data class AudioInput(val id: String, val label: String)

/** Hands [onInputs] the phone's microphones now and whenever one is plugged in or out, until closed. */
internal class AudioInputMonitor(context: Context, private val onInputs: (List<AudioInput>) -> Unit) : AutoCloseable {
  /**
   * Throws at construction if the system returns no AudioManager.
   */
  private val audioManager = context.getSystemService(AudioManager::class.java)!!
  private val callback =
    object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = publish()

      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = publish()
    }

  init {
    audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    publish()
  }

  private fun publish() {
    // Each call sends the whole current list, not a change set; ids are AudioDeviceInfo ids turned
    // into strings.
    onInputs(audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).map { AudioInput(it.id.toString(), label(it)) })
  }

  /**
   * Labels depend only on the device type, so two devices of one type share a label; unlisted
   * types read as external.
   */
  private fun label(device: AudioDeviceInfo): String =
    nativeString(
      when (device.type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in microphone"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth microphone"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE microphone"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB microphone"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired headset microphone"
        else -> "External microphone"
      },
    )

  override fun close() = audioManager.unregisterAudioDeviceCallback(callback)
}

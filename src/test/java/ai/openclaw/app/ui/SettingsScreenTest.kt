package ai.openclaw.app.ui

import ai.openclaw.app.AppearanceThemeFamily
import ai.openclaw.app.AppearanceThemeMode
import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.profile
import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.view.WindowManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
  @get:Rule val app = LaunchedApp()

  /** Opens settings from the home screen, then [page]. */
  private fun open(page: String) {
    clickText(app.activity, "Settings")
    clickText(app.activity, page)
  }

  @Test
  fun appearanceReachesTheThemeAndTheGatewayProfile() {
    StandInGateway(token = "look").start().use { gateway ->
      app.connectTo(gateway)
      open("Appearance")
      clickText(app.activity, "Dark")
      clickText(app.activity, "Web")
      clickText(app.activity, "Purple")
      val expected = mapOf("appearance.themeMode" to "dark", "appearance.themeFamily" to "web", "appearance.accent" to "#7c4ddb")
      awaitUntil { gateway.profile.preferences == expected }
      awaitUntil { app.viewModel.prefs.pendingAppearancePreferences.value.isEmpty() }
      assertEquals(AppearanceThemeMode.Dark, app.viewModel.prefs.appearanceThemeMode.value)
      assertEquals(AppearanceThemeFamily.Web, app.viewModel.prefs.appearanceThemeFamily.value)
    }
  }

  @Test
  fun appearanceChosenOfflineReachesTheProfileOnConnect() {
    open("Appearance")
    clickText(app.activity, "Light")
    StandInGateway(token = "later").start().use { gateway ->
      app.connectTo(gateway)
      awaitUntil { gateway.profile.preferences["appearance.themeMode"] == "light" }
    }
  }

  @Test
  fun keepAwakeHoldsTheScreenOn() {
    open("Phone Capabilities")
    fun screenOn() = app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    clickText(app.activity, "Keep Awake")
    awaitUntil { screenOn() }
    clickText(app.activity, "Keep Awake")
    awaitUntil { !screenOn() && !app.viewModel.prefs.preventSleep.value }
  }

  @Test
  fun preferredMicrophoneIsSaved() {
    val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()
    shadowOf(app.activity.getSystemService(AudioManager::class.java)).addInputDevice(mic, true)
    open("Microphone")
    clickText(app.activity, "USB microphone")
    assertEquals(mic.id.toString(), app.viewModel.prefs.preferredAudioInputDeviceId.value)
    clickText(app.activity, "Automatic")
    assertNull(app.viewModel.prefs.preferredAudioInputDeviceId.value)
    awaitUntil { "USB microphone" in visibleTexts(app.activity) }
  }

  /** A microphone with its own id (the shadow's builder gives every device id 0 and no source role). */
  private fun microphone(type: Int, id: Int): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { device ->
      val port = ReflectionHelpers.getField<Any>(device, "mPort")
      ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
      ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    }

  @Test
  fun captureOpensOnThePreferredMicrophone() {
    val audio = shadowOf(app.activity.getSystemService(AudioManager::class.java))
    audio.addInputDevice(microphone(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1), true)
    val usb = microphone(AudioDeviceInfo.TYPE_USB_HEADSET, 2)
    audio.addInputDevice(usb, true)
    val opened = CopyOnWriteArrayList<AudioDeviceInfo?>()
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    open("Microphone")
    clickText(app.activity, "USB microphone")
    ShadowAudioRecord.setSourceProvider { record -> opened += record.preferredDevice; object : ShadowAudioRecord.AudioRecordSource {} }
    try {
      StandInGateway().start().use { gateway ->
        app.connectTo(gateway)
        val start = gateway.invokeNode("talk.ptt.start", null)
        awaitUntil { start.isDone && opened.isNotEmpty() }
        assertEquals(usb.id, opened.first()?.id)
        gateway.invokeNode("talk.ptt.cancel", null).let { cancel -> awaitUntil { cancel.isDone } }
      }
    } finally {
      ShadowAudioRecord.clearSource()
    }
  }
}

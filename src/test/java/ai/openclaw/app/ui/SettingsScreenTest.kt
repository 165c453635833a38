package ai.openclaw.app.ui

import ai.openclaw.app.AppearanceThemeFamily
import ai.openclaw.app.AppearanceThemeMode
import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.semanticsNodes
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.profile
import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.view.WindowManager
import java.util.concurrent.CopyOnWriteArrayList
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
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
      // Purple should be stored as a hex string, next to the lower-case mode and family names. The
      // gateway's preferences must equal this whole map, so a missing or extra key fails the test.
      val expected = mapOf("appearance.themeMode" to "dark", "appearance.themeFamily" to "web", "appearance.accent" to "#7c4ddb")
      awaitUntil { gateway.profile.preferences == expected }
      // The local pending queue must drain as well, so the choices do not stay queued after they
      // reach the gateway.
      awaitUntil { app.viewModel.prefs.pendingAppearancePreferences.value.isEmpty() }
      assertEquals(AppearanceThemeMode.Dark, app.viewModel.prefs.appearanceThemeMode.value)
      assertEquals(AppearanceThemeFamily.Web, app.viewModel.prefs.appearanceThemeFamily.value)
    }
  }

  @Test
  fun appearanceChosenOfflineReachesTheProfileOnConnect() {
    // No gateway is connected yet, so the app can only hold this choice locally until connectTo
    // below.
    open("Appearance")
    clickText(app.activity, "Light")
    StandInGateway(token = "later").start().use { gateway ->
      app.connectTo(gateway)
      awaitUntil { gateway.profile.preferences["appearance.themeMode"] == "light" }
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun darkModeAndAnOrangeAccentReachTheMaterialButtonsAndTheDrawer() {
    StandInGateway(token = "orange").start().use { gateway ->
      app.connectTo(gateway)
      open("Appearance")
      clickText(app.activity, "Dark")
      clickText(app.activity, "Orange")
      // The two Backs leave Appearance and then settings, returning to the home screen where the
      // sidebar button is.
      clickText(app.activity, "Back")
      clickText(app.activity, "Back")
      clickText(app.activity, "Open sidebar")
      awaitUntil { "Start Talk" in visibleTexts(app.activity) }
      // The Material button, wherever it sits: black (more contrast than white) on the accent, in the palette's drawer.
      val label = semanticsNodes(app.activity).first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Start Talk" } == true }.boundsInWindow
      val view = app.activity.window.decorView
      val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
      // Compares the red, green and blue bytes (shifts 16, 8 and 0) and ignores alpha; each byte
      // must differ by less than 24. For example, 0xFFE0772E counts as near 0xFFE8772E because
      // only red differs, by 8.
      fun near(pixel: Int, argb: Long) = listOf(16, 8, 0).all { shift -> abs((pixel shr shift and 0xFF) - (argb.toInt() shr shift and 0xFF)) < 24 }
      // Collects every pixel inside the label's window bounds, column by column, with the bounds
      // truncated to whole pixels.
      val pixels = (label.left.toInt() until label.right.toInt()).flatMap { x -> (label.top.toInt() until label.bottom.toInt()).map { y -> shot.getPixel(x, y) } }
      // Most of the label's area must be the accent colour and at least one pixel must be black,
      // matching the comment's black-on-accent button.
      assertTrue(pixels.count { near(it, 0xFFE8772E) } > pixels.size / 2 && pixels.any { near(it, 0xFF000000) })
      // The pixel one in from the bottom-left corner, inside the open drawer, must equal this
      // colour exactly, with no tolerance.
      assertEquals(0xFF1F1C1B.toInt(), shot.getPixel(1, view.height - 2))
    }
  }

  @Test
  fun phoneCapabilityExplanationsUseTheTablesWords() {
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    open("Phone Capabilities")
    clickText(app.activity, "Always")
    awaitUntil { "OpenClaw only checks location when your paired Gateway requests it. On the next Android screen, choose Allow all the time to allow checks while the app is in the background." in visibleTexts(app.activity) }
    // Not now dismisses the location explanation before Installed Apps is clicked.
    clickText(app.activity, "Not now")
    clickText(app.activity, "Installed Apps")
    awaitUntil { visibleTexts(app.activity).any { it.startsWith("OpenClaw collects and sends the names, package IDs, and status of apps") } }
    clickText(app.activity, "Allow")
    awaitUntil { app.viewModel.prefs.installedAppsSharingEnabled.value }
  }

  @Test
  fun keepAwakeHoldsTheScreenOn() {
    open("Phone Capabilities")
    // Infix and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON) != 0.
    fun screenOn() = app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    clickText(app.activity, "Keep Awake")
    awaitUntil { screenOn() }
    // A second click toggles it back, and both the window flag and the saved preventSleep
    // preference must clear.
    clickText(app.activity, "Keep Awake")
    awaitUntil { !screenOn() && !app.viewModel.prefs.preventSleep.value }
  }

  @Test
  fun preferredMicrophoneIsSaved() {
    val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()
    // The USB headset is registered as an input device before the page opens; the page is expected
    // to list it as USB microphone.
    shadowOf(app.activity.getSystemService(AudioManager::class.java)).addInputDevice(mic, true)
    open("Microphone")
    clickText(app.activity, "USB microphone")
    // The preference holds the device id as a string, and choosing Automatic stores null.
    assertEquals(mic.id.toString(), app.viewModel.prefs.preferredAudioInputDeviceId.value)
    clickText(app.activity, "Automatic")
    assertNull(app.viewModel.prefs.preferredAudioInputDeviceId.value)
    // The device stays listed after Automatic is chosen, so clearing the preference does not drop
    // it from the page.
    awaitUntil { "USB microphone" in visibleTexts(app.activity) }
  }

  @Test
  fun voiceWakeSwitchesOffFromTheMicrophonePage() {
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Voice wake is switched on through the view model rather than the page, and the test waits
    // for the manager to listen before turning it off in the UI.
    app.viewModel.setVoiceWakeEnabled(true)
    awaitUntil { app.runtime.voiceWakeManager.isListening.value }
    open("Microphone")
    clickText(app.activity, "Voice wake")
    awaitUntil { !app.runtime.voiceWakeManager.isListening.value && !app.viewModel.prefs.voiceWakeEnabled }
  }

  /** A microphone with its own id (the shadow's builder gives every device id 0 and no source role). */
  private fun microphone(type: Int, id: Int): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { device ->
      val port = ReflectionHelpers.getField<Any>(device, "mPort")
      ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
      // The id is written into the port's handle, so the devices built with ids 1 and 2 in the
      // capture test can be told apart.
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
    // The USB device is chosen before any capture starts, so the preference is already set when
    // push-to-talk opens a recorder.
    clickText(app.activity, "USB microphone")
    // The provider runs for each AudioRecord the app creates and records its preferredDevice. An
    // empty source is enough here, since only the chosen device is checked.
    ShadowAudioRecord.setSourceProvider { record -> opened += record.preferredDevice; object : ShadowAudioRecord.AudioRecordSource {} }
    try {
      StandInGateway().start().use { gateway ->
        app.connectTo(gateway)
        // Push-to-talk is started from the gateway side as a node invocation, which makes the app
        // open a recorder.
        val start = gateway.invokeNode("talk.ptt.start", null)
        awaitUntil { start.isDone && opened.isNotEmpty() }
        assertEquals(usb.id, opened.first()?.id)
        // Cancelling ends the capture before the gateway closes.
        gateway.invokeNode("talk.ptt.cancel", null).let { cancel -> awaitUntil { cancel.isDone } }
      }
    } finally {
      // The source provider is static shadow state, so it is cleared even when an assertion fails.
      ShadowAudioRecord.clearSource()
    }
  }
}

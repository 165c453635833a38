package ai.openclaw.app

import ai.openclaw.app.ui.GatewayConnectConfig
import ai.openclaw.app.ui.GatewayConnectPlan
import ai.openclaw.app.ui.GatewaySavedAuthAction
import ai.openclaw.stub.gateway.StandInGateway
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import android.animation.ValueAnimator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [condition] holds, or fails after [timeoutMs]. */
fun awaitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
    settleCompose()
    Thread.sleep(10)
  }
}

/**
 * The app as a person starts it: MainActivity and the view model its screens use. As a rule, it
 * closes the activity after the test and runs what it left on the main looper: Compose's main
 * dispatcher outlives the test, and a dispatch that Robolectric's looper reset drops would stall
 * every later test of the JVM.
 */
class LaunchedApp(private val onboarded: Boolean = true) : ExternalResource() {
  private var launched: ActivityController<MainActivity>? = null
  val controller: ActivityController<MainActivity>
    get() = launched ?: launch().also { launched = it }

  /** Starts the app as Android does; [onboarded] skips the first-run flow. */
  private fun launch(): ActivityController<MainActivity> {
    // What ML Kit's init provider does on a device (it outlives the test, as its context does).
    MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
    if (onboarded) (RuntimeEnvironment.getApplication() as NodeApp).prefs.onboardingCompleted = true
    // System animations off, as for UI tests on a device: an endless animation (the Talk waveform)
    // would keep posting frames that Robolectric's looper reset drops, stalling later tests.
    ValueAnimator.setDurationScale(0f)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }
  val activity: MainActivity get() = controller.get()
  val viewModel: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
  val runtime: NodeRuntime get() = activity.application.let { it as NodeApp }.ensureBackgroundRuntime()

  /** Saves [gateway] as a manually entered gateway and waits until the app is connected to it. */
  fun connectTo(gateway: StandInGateway, token: String = gateway.token.orEmpty()) {
    viewModel.saveGatewayConfigAndConnect(manualPlan(gateway, token))
    awaitUntil { viewModel.gatewayConnection.value.isConnected && runtime.connectedEndpoint?.port == gateway.port }
  }

  /** Sends [text] from the open chat's composer, as typing it and tapping Send does. */
  fun sendChat(text: String) {
    val owner = viewModel.currentChatComposerOwner()!!
    viewModel.chatComposerState.setDraft(owner, text)
    viewModel.sendChat(owner)
  }

  /** Types [text] into the chat's composer and taps Send, through the screen. */
  fun typeAndSend(text: String) {
    semanticsNodes(activity).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    clickText(activity, "Send")
  }

  /** Ends the app as Android ends its process (the runtime goes, saved settings and databases stay), then starts it again. */
  fun restart() {
    launched?.pause()?.stop()?.destroy()
    val app = RuntimeEnvironment.getApplication() as NodeApp
    app.runtime.value?.disconnect()
    @Suppress("UNCHECKED_CAST")
    (NodeApp::class.java.getDeclaredField("_runtime").apply { isAccessible = true }.get(app) as MutableStateFlow<NodeRuntime?>).value = null
    launched = launch()
  }

  override fun after() {
    launched?.pause()?.stop()?.destroy()
    // The runtime outlives the test: it stops reconnecting to the test's gateway.
    (RuntimeEnvironment.getApplication() as NodeApp).runtime.value?.disconnect()
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    ValueAnimator.setDurationScale(1f)
  }
}

fun manualPlan(gateway: StandInGateway, token: String = gateway.token.orEmpty()) =
  GatewayConnectPlan(
    GatewayConnectConfig(host = gateway.host, port = gateway.port, tls = false, bootstrapToken = "", token = token, password = ""),
    GatewaySavedAuthAction.REPLACE_ENDPOINT,
  )
